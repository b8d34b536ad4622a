package com.pelberio.mika.core.general

import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.Utterances
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** knowledge_search/read, skill_search/read and skill_save over a catalog folder and the user's skills. */
class LookupToolsTest {
    private class Skills : PersonalSkills {
        val map = linkedMapOf<String, PersonalSkill>()
        override fun list() = map.values.toList()
        override fun get(name: String) = map[name]
        override fun put(s: PersonalSkill) { map[s.name] = s }
        override fun update(name: String, transform: (PersonalSkill) -> PersonalSkill?) = map[name]?.let(transform)?.also(::put)
        override fun remove(name: String) { map.remove(name) }
        override fun drafts() = emptyMap<String, PersonalSkill>()
        override fun putPending(id: String, s: PersonalSkill) = Unit
        override fun pending() = emptyList<PersonalSkill>()
        override fun approve(id: String, editedMarkdown: String?) = error("no drafts")
        override fun reject(id: String) = Unit
    }

    private val dir = Files.createTempDirectory("skills").toFile().apply {
        File(this, "meituan").mkdirs()
        File(this, "meituan/SKILL.md").writeText("---\nkind: app\ndisplay: 美团\ndescription: Order takeout in Meituan\naliases: [外卖]\n---\nOpen the app.")
        File(this, "meituan/references").mkdirs()
        File(this, "meituan/references/shops.md").writeText("Shop list")
        File(this, "order-taxi").mkdirs()
        File(this, "order-taxi/SKILL.md").writeText("---\ndescription: Order a taxi\n---\nSteps.")
    }
    private val personal = Skills()
    private val tools = ToolDispatcher(listOf(KnowledgeSearch, KnowledgeRead, SkillSearch, SkillRead, SkillSave), ToolConfig(
        skills = GuideCatalog(dir, personal), personalSkills = personal, utterances = Utterances(listOf("把点奶茶存成技能"))))

    private fun call(name: String, args: String): JsonObject = runBlocking { tools.execute(Part.ToolCall("1", name, args)).content }

    private fun names(r: JsonObject) = (r["matches"] as JsonArray).map { it.jsonObject["name"]!!.jsonPrimitive.content }

    private fun doc(name: String, extra: String = "") = "---\nname: $name\ndescription: Order milk tea\n---\n" +
        listOf("When to use", "Before you start", "Steps", "Check", "If it goes wrong").joinToString("\n") { "## $it\nx" } + extra

    @Test
    fun searchAndReadKeepKnowledgeAndSkillsApart() {
        assertEquals(listOf("meituan"), names(call("knowledge_search", """{"query":"外卖"}""")))
        assertEquals(emptyList<String>(), names(call("knowledge_search", """{"query":"taxi"}""")))
        assertEquals(listOf("order-taxi"), names(call("skill_search", """{"query":"taxi"}""")))
        assertEquals(JsonPrimitive("invalid_argument"), call("knowledge_search", """{"query":"x","kind":"skill"}""")["error"])

        val read = call("knowledge_read", """{"name":"app:meituan","file_path":"references/shops.md"}""")
        assertEquals("Shop list", read["content"]!!.jsonPrimitive.content)
        assertEquals(listOf("SKILL.md", "references/shops.md"), (read["files"] as JsonArray).map { it.jsonPrimitive.content })
        assertEquals(JsonPrimitive("not_found"), call("knowledge_read", """{"name":"order-taxi"}""")["error"])
        assertEquals(JsonPrimitive("file_not_found"), call("skill_read", """{"name":"order-taxi","file_path":"x.md"}""")["error"])
    }

    @Test
    fun skillSaveStoresAQuotedValidSkillOnTrialAndUpdatesOnlyTheVersionRead() {
        val quote = "把点奶茶存成技能"
        fun save(md: String, q: String = quote, version: String? = null) = call("skill_save", kotlinx.serialization.json.buildJsonObject {
            put("markdown", JsonPrimitive(md)); put("quote", JsonPrimitive(q)); version?.let { put("version", JsonPrimitive(it)) }
        }.toString())

        assertEquals(JsonPrimitive("quote_not_from_user"), save(doc("milk-tea"), "存个技能")["error"])
        assertEquals(JsonPrimitive("missing_section"), save(doc("milk-tea").substringBefore("## Check"))["error"])
        assertEquals(JsonPrimitive("invalid_name"), save(doc("Milk Tea"))["error"])
        assertEquals(JsonPrimitive("unknown_tool"), save(doc("milk-tea", "\nCall `pay_now`."))["error"])
        assertEquals(JsonPrimitive("sensitive"), save(doc("milk-tea", "\n支付密码是 123456"))["error"])
        assertEquals(JsonPrimitive("builtin_name"), save(doc("order-taxi"))["error"])

        val created = save("```markdown\n${doc("milk-tea")}\n```")
        assertEquals("created", created["action"]!!.jsonPrimitive.content)
        assertEquals(SkillStatus.trial, personal.get("milk-tea")!!.status)
        assertTrue(personal.get("milk-tea")!!.markdown.contains("source: user"))
        assertEquals(listOf("milk-tea"), names(call("skill_search", """{"query":"milk"}""")))
        // A second create, or an update against another version, is refused; the version read is accepted.
        assertEquals(JsonPrimitive("exists"), save(doc("milk-tea"))["error"])
        assertEquals(JsonPrimitive("changed_since_read"), save(doc("milk-tea", "\nmore"), version = "0")["error"])
        val version = created["version"]!!.jsonPrimitive.content
        assertEquals("updated", save(doc("milk-tea", "\nmore"), version = version)["action"]!!.jsonPrimitive.content)
    }
}
