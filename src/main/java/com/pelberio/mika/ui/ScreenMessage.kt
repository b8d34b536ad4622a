/*
 * Draws a user's chat message that may point at shared screens: the raw text goes through
 * AttachedPage.parse and then UserScreenMessage.parse, and without screens the caller's bubble is
 * drawn as before. For each screen reference, rememberShownScreen loads a ShownScreen in the
 * background. It uses the ScreenShots given by LocalScreenShots, or else StoredScreenShots, which
 * reads the shared UserScreenStore on the IO dispatcher. ScreenItem then shows either a lock
 * notice for a blocked screen or a thumbnail with its tag. screenThumbnail reads the image bounds
 * first and then decodes a downsampled bitmap.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.core.userscreen.UserScreenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

private val TagText = TextStyle(fontSize = 11.5.sp, lineHeight = 15.sp)

/**
 * Shows the shared screen above the bubble of what was said.
 */
@Composable
fun UserMessage(
  conversationId: String?,
  raw: String,
  width: Dp,
  modifier: Modifier = Modifier,
  /** Whichever bubble this message would have drawn without a screen. */
  bubble: @Composable (String) -> Unit,
) {
  val parsed = AttachedPage.parse(raw)
  // When the message has no words of its own, the selection of the attached page stands in,
  // wrapped in curly quotes; with neither, this is an empty string.
  val words = parsed.words.ifEmpty { parsed.page?.selection?.let { "“$it”" } ?: "" }
  val message = UserScreenMessage.parse(words)
  // A message without screens returns straight after drawing the plain bubble, so the Column below
  // is never built.
  if (!message.hasScreen) return bubble(words)

  Column(
    modifier,
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.End,
  ) {
    // Screens are drawn in the order of message.screens, and each one loads its own state, so
    // thumbnails can appear one by one.
    for (ref in message.screens) ScreenItem(rememberShownScreen(conversationId, ref), width)
    // The text bubble goes under the screens and is left out when only screens were sent.
    if (message.words.isNotEmpty()) bubble(message.words)
  }
}

@Composable
private fun ScreenItem(shown: ShownScreen?, width: Dp) {
  val colors = MikaTheme.colors
  // A blocked screen shows a lock row in place of the thumbnail. A null shown, while loading,
  // after a failure or for an unknown id, falls through to the empty placeholder.
  if (shown?.screen?.blocked == true) {
    Row(
      modifier =
        Modifier
          .testTag("screen-blocked")
          .background(colors.ink.copy(alpha = 0.05f), ThumbShape)
          .padding(horizontal = 10.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(MikaIcons.lock, null, Modifier.size(15.dp), tint = colors.ink2)
      Text(
        ScreenCopy.BLOCKED,
        color = colors.ink2,
        style = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
      )
    }
    return
  }
  // Until the screen is loaded, the generic ScreenCopy.TAG is shown.
  val tag = shown?.screen?.let(ScreenCopy::tag) ?: ScreenCopy.TAG
  // Merging descendants lets accessibility read the thumbnail and tag as one item, described by
  // the tag.
  Column(
    Modifier.semantics(mergeDescendants = true) { contentDescription = tag },
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.End,
  ) {
    ScreenThumb(shown?.thumb, width, Modifier.testTag("screen-thumb"))
    Row(
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(MikaIcons.phone, null, Modifier.size(13.dp), tint = colors.ink3)
      Text(tag, Modifier.testTag("screen-tag"), color = colors.ink3, style = TagText)
    }
  }
}

/** Draws one screen thumbnail, or an empty placeholder while none is loaded. */
@Composable
fun ScreenThumb(bitmap: ImageBitmap?, width: Dp, modifier: Modifier = Modifier) {
  val colors = MikaTheme.colors
  // For example, 1080 by 2400 gives 0.45. A zero height is raised to 1 so the division cannot
  // fail, and the result is then clamped to 0.3 to 1.8.
  val ratio = bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: DEFAULT_RATIO
  Box(
    modifier
      .width(width)
      .aspectRatio(ratio.coerceIn(0.3f, 1.8f))
      .clip(ThumbShape)
      .border(1.dp, colors.glassEdge, ThumbShape)
      .background(colors.ink.copy(alpha = 0.05f)),
    contentAlignment = Alignment.TopStart,
  ) {
    bitmap?.let {
      Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
    }
  }
}

/**
 * Decodes at the largest power-of-two sample size that keeps the width at
 * least THUMB_PX, so the card never holds far more pixels than it shows.
 * Returns null when decoding fails.
 */
fun screenThumbnail(bytes: ByteArray): ImageBitmap? = runCatching {
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  // This pass only fills outWidth and outHeight; it allocates no pixels.
  BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
  var scale = 1
  // For example, with a width of 1440, scale goes to 2 (720) and then to 4 (360), and stops
  // because 180 is below 360, so the decoded width is 360.
  while (bounds.outWidth / (scale * 2) >= THUMB_PX) scale *= 2
  // A null decode gives a null result, and any exception is turned into null by runCatching.
  BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = scale })
    ?.asImageBitmap()
}.getOrNull()

/** Loads a shared screen of a conversation with its thumbnail. */
fun interface ScreenShots {
  suspend fun load(conversationId: String, id: String): ShownScreen?
}

/** The screens kept in the app's store of shared screens; a blocked screen gets no thumbnail. */
class StoredScreenShots(context: Context) : ScreenShots {
  private val store = UserScreenStore.shared(context)

  override suspend fun load(conversationId: String, id: String): ShownScreen? = withContext(Dispatchers.IO) {
    val source = store.source(conversationId)
    // An unknown id yields null. For a blocked screen, the image bytes are never read.
    source.screen(id)?.let { ShownScreen(it, if (it.blocked) null else source.image(id)?.let(::screenThumbnail)) }
  }
}

/** Overrides the stored screenshots when provided. */
val LocalScreenShots = staticCompositionLocalOf<ScreenShots?> { null }

@Composable
fun rememberShownScreen(conversationId: String?, id: String): ShownScreen? {
  val context = LocalContext.current
  // A provided LocalScreenShots replaces the real store.
  val shots = LocalScreenShots.current ?: StoredScreenShots(context)
  // Loading restarts only when conversationId or id changes, and shots is not a key.
  val shown by produceState<ShownScreen?>(null, conversationId, id) {
    // Without a conversation, nothing loads. Load failures become null, which leaves the
    // placeholder showing.
    value =
      if (conversationId == null) null
      else runCatching { shots.load(conversationId, id) }.getOrNull()
  }
  return shown
}

/**
 * Width-to-height ratio of the placeholder before any bitmap is known.
 */
private const val DEFAULT_RATIO = 0.46f
/**
 * Smallest decoded width that screenThumbnail keeps when it picks a sample size.
 */
private const val THUMB_PX = 360
private val ThumbShape = RoundedCornerShape(10.dp)
