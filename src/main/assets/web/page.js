function (bridgeName, secret) {
  // The page side of PageScript: one handle under a random global name, answering only to the
  // secret. Every answer is a plain JSON value; long work stores its result under a token for take().
  if (typeof window[bridgeName] === 'function') return;

  var MAX_ELEMENTS = 400;
  var CHUNK = 1048576;
  var refs = {};
  var results = {};
  var blobs = {};
  var lazies = {};
  var mutations = 0;

  function observe() {
    try {
      new MutationObserver(function (list) { mutations += list.length; })
        .observe(document, { childList: true, subtree: true, attributes: true, characterData: true });
    } catch (e) {}
  }
  observe();

  function clean(s, max) {
    s = String(s == null ? '' : s).replace(/[\s\u200B\u200C\u200D\uFEFF]+/g, ' ').trim();
    return max && s.length > max ? s.slice(0, max) : s;
  }

  function deepActive() {
    var a = document.activeElement;
    while (a && a.shadowRoot && a.shadowRoot.activeElement) a = a.shadowRoot.activeElement;
    return a;
  }

  var ROLES = {
    A: 'link', BUTTON: 'button', SELECT: 'combobox', TEXTAREA: 'textbox', SUMMARY: 'button',
    H1: 'heading', H2: 'heading', H3: 'heading', H4: 'heading', H5: 'heading', H6: 'heading',
    IMG: 'img', IFRAME: 'frame', FRAME: 'frame', LABEL: 'label', P: 'text', LI: 'listitem', TD: 'cell', TH: 'cell'
  };
  var INPUT_ROLES = {
    checkbox: 'checkbox', radio: 'radio', button: 'button', submit: 'button', reset: 'button',
    image: 'button', range: 'slider', file: 'button', search: 'searchbox'
  };

  function roleOf(el) {
    var r = el.getAttribute('role');
    if (r) return r.split(' ')[0];
    if (el.tagName === 'INPUT') return INPUT_ROLES[(el.type || 'text').toLowerCase()] || 'textbox';
    if (el.isContentEditable) return 'textbox';
    if (el.tagName === 'A' && !el.hasAttribute('href')) return 'text';
    return ROLES[el.tagName] || 'generic';
  }

  function editable(el) {
    if (el.isContentEditable) return true;
    if (el.tagName === 'TEXTAREA') return !el.disabled && !el.readOnly;
    if (el.tagName !== 'INPUT') return false;
    var t = (el.type || 'text').toLowerCase();
    return !el.disabled && !el.readOnly && !INPUT_ROLES[t] && t !== 'hidden' && t !== 'color';
  }

  function interactive(el) {
    var t = el.tagName;
    if (t === 'BUTTON' || t === 'SELECT' || t === 'TEXTAREA' || t === 'SUMMARY') return true;
    if (t === 'INPUT') return el.type !== 'hidden';
    if (t === 'A') return el.hasAttribute('href');
    if (el.isContentEditable || el.hasAttribute('onclick')) return true;
    var r = el.getAttribute('role');
    if (r && /button|link|checkbox|radio|tab|menuitem|option|switch|combobox|textbox|slider/.test(r)) return true;
    var ti = el.getAttribute('tabindex');
    return ti != null && +ti >= 0;
  }

  function nameOf(el) {
    var n = el.getAttribute('aria-label');
    if (!n && el.getAttribute('aria-labelledby')) {
      n = el.getAttribute('aria-labelledby').split(' ').map(function (id) {
        var l = document.getElementById(id); return l ? l.textContent : '';
      }).join(' ');
    }
    if (!n && el.labels && el.labels.length) n = el.labels[0].textContent;
    if (!n && el.tagName === 'INPUT' && /button|submit|reset/.test(el.type)) n = el.value;
    if (!n && (el.tagName === 'IMG' || el.tagName === 'INPUT')) n = el.getAttribute('alt');
    if (!n && (el.tagName === 'IFRAME' || el.tagName === 'FRAME')) n = el.src;
    if (!n && el.tagName === 'SELECT') n = el.selectedOptions && el.selectedOptions[0] ? el.selectedOptions[0].text : '';
    if (!n && !editable(el)) n = el.innerText || el.textContent;
    if (!n) n = el.getAttribute('title') || el.getAttribute('placeholder');
    return clean(n, 200);
  }

  function visibleRect(el, vw, vh) {
    var r = el.getBoundingClientRect();
    if (r.width < 1 || r.height < 1 || r.bottom <= 0 || r.right <= 0 || r.top >= vh || r.left >= vw) return null;
    var st = getComputedStyle(el);
    if (st.visibility === 'hidden' || st.display === 'none' || +st.opacity === 0) return null;
    return r;
  }

  function ownText(el) {
    var s = '';
    for (var c = el.firstChild; c; c = c.nextSibling) if (c.nodeType === 3) s += c.nodeValue;
    return clean(s);
  }

  // Elements worth listing, in document order: every control, plus headings, images and text
  // blocks that carry text of their own; descends into open shadow roots.
  function collect(root, out) {
    var walker = document.createTreeWalker(root, NodeFilter.SHOW_ELEMENT);
    for (var el = walker.currentNode; el; el = walker.nextNode()) {
      if (el.nodeType !== 1) continue;
      var t = el.tagName;
      if (t === 'SCRIPT' || t === 'STYLE' || t === 'NOSCRIPT' || t === 'TEMPLATE') continue;
      var keep = interactive(el) || ROLES[t] === 'heading' || ROLES[t] === 'frame' ||
        (t === 'IMG' && el.getAttribute('alt')) || ownText(el).length > 0;
      if (keep) out.push(el);
      if (el.shadowRoot) collect(el.shadowRoot, out);
    }
  }

  function refTable(key) { return refs[key == null ? 'default' : key] || []; }

  function byRef(ref, key) {
    var m = /^@e(\d+)$/.exec(String(ref));
    var el = m ? refTable(key)[+m[1] - 1] : null;
    return el && el.isConnected ? el : null;
  }

  var api = {
    tree: function (key) {
      var vw = window.innerWidth, vh = window.innerHeight, all = [], els = [], nodes = [];
      if (document.body) collect(document.body, all);
      var focused = deepActive(), trunc = false;
      for (var i = 0; i < all.length; i++) {
        var el = all[i], r = visibleRect(el, vw, vh);
        if (!r) continue;
        if (els.length >= MAX_ELEMENTS) { trunc = true; break; }
        var e = {
          role: roleOf(el), name: nameOf(el),
          b: [Math.max(0, Math.round(r.left)), Math.max(0, Math.round(r.top)),
            Math.min(vw, Math.round(r.right)), Math.min(vh, Math.round(r.bottom))]
        };
        var id = el.id || el.getAttribute('name');
        if (id) e.id = clean(id, 100);
        var hint = el.getAttribute('placeholder') || (el.tagName === 'INPUT' ? el.type : null);
        if (hint) e.hint = clean(hint, 100);
        if (editable(el)) e.ed = true;
        if (el === focused) e.fo = true;
        if (interactive(el)) e.me = true;
        els.push(e);
        nodes.push(el);
      }
      refs[key == null ? 'default' : key] = nodes;
      return { els: els, vw: vw, vh: vh, dpr: window.devicePixelRatio || 1, trunc: trunc, mut: mutations };
    },

    refNodes: function (key) { return refTable(key); },

    facts: function () {
      var frames = [];
      var list = document.querySelectorAll('iframe,frame');
      for (var i = 0; i < list.length; i++) if (list[i].src) frames.push(String(list[i].src));
      return { password: !!document.querySelector('input[type=password]'), frames: frames };
    },

    mutationCount: function () { return mutations; },

    navStatus: function () {
      var n = performance.getEntriesByType && performance.getEntriesByType('navigation')[0];
      return n && n.responseStatus ? n.responseStatus : null;
    },

    centerOf: function (ref, key) {
      var el = byRef(ref, key);
      if (!el) return null;
      var r = el.getBoundingClientRect();
      return [Math.round(r.left + r.width / 2), Math.round(r.top + r.height / 2)];
    },

    hitTest: function (ref, key) {
      var el = byRef(ref, key);
      if (!el) return { k: 'gone' };
      var r = el.getBoundingClientRect();
      var x = Math.round(r.left + r.width / 2), y = Math.round(r.top + r.height / 2);
      if (x < 0 || y < 0 || x >= window.innerWidth || y >= window.innerHeight) return { k: 'offscreen' };
      var hit = document.elementFromPoint(x, y);
      while (hit && hit.shadowRoot) {
        var inner = hit.shadowRoot.elementFromPoint(x, y);
        if (!inner || inner === hit) break;
        hit = inner;
      }
      if (!hit || hit === el || el.contains(hit) || (hit.control && hit.control === el)) return { k: 'hit', x: x, y: y };
      return { k: 'obscured', by: nameOf(hit) || hit.tagName.toLowerCase() };
    },

    isActive: function (ref, key) {
      var el = byRef(ref, key);
      return !!el && deepActive() === el;
    },

    fieldValue: function (ref, key) {
      var el = ref == null ? deepActive() : byRef(ref, key);
      if (!el) return { k: 'none' };
      if (el.tagName === 'INPUT' && (el.type || '').toLowerCase() === 'password') return { k: 'password', len: el.value.length };
      if (editable(el)) return { k: 'text', v: el.isContentEditable ? el.innerText : el.value };
      return { k: 'none' };
    },

    scrollState: function (ref, key) {
      var el = ref == null ? null : byRef(ref, key);
      if (el) return [Math.round(el.scrollTop), Math.round(el.scrollLeft)];
      return [Math.round(window.scrollY), Math.round(window.scrollX)];
    },

    contentSample: function () {
      var s = document.body ? document.body.innerText || '' : '', h = 0;
      for (var i = 0; i < s.length; i++) h = (h * 31 + s.charCodeAt(i)) | 0;
      return [s.length, h];
    },

    startRead: function (token, maxChars, offset, scroll) {
      var done = function () {
        try {
          var text = document.body ? clean(document.body.innerText) : '';
          var part = text.slice(offset, offset + maxChars);
          var end = offset + part.length;
          results[token] = {
            url: location.href, title: document.title, text: part,
            links: links(200), images: images(100),
            truncated: end < text.length, nextOffset: end < text.length ? end : null
          };
        } catch (e) {
          results[token] = { ok: false, error: 'read_failed', message: String(e && e.message || e) };
        }
      };
      if (scroll) expand(done); else done();
      return true;
    },

    startDigest: function (token, options) {
      try {
        var max = options && options.maxBlocks || 600, blocks = [];
        var list = document.body ? document.body.querySelectorAll('h1,h2,h3,h4,h5,h6,p,li,td,th,pre,blockquote,dt,dd') : [];
        for (var i = 0; i < list.length && blocks.length < max; i++) {
          var t = clean(list[i].innerText);
          if (t) blocks.push({ tag: list[i].tagName.toLowerCase(), text: t });
        }
        results[token] = {
          url: location.href, title: document.title, lang: document.documentElement.lang || null,
          blocks: blocks, links: links(300), images: images(100),
          password: !!document.querySelector('input[type=password]'), frames: api.facts().frames
        };
      } catch (e) {
        results[token] = { error: String(e && e.message || e) };
      }
      return true;
    },

    startLazy: function (token) {
      var added = { n: 0 };
      var ob = new MutationObserver(function (l) { for (var i = 0; i < l.length; i++) added.n += l[i].addedNodes.length; });
      ob.observe(document, { childList: true, subtree: true });
      lazies[token] = ob;
      results[token] = true;
      return true;
    },

    endLazy: function (token) {
      if (lazies[token]) lazies[token].disconnect();
      delete lazies[token];
      return true;
    },

    startBlob: function (token, url, maxBytes) {
      fetch(url).then(function (r) { return r.blob(); }).then(function (b) {
        if (b.size > maxBytes) { results[token] = { ok: false, error: 'too_large' }; return; }
        var fr = new FileReader();
        fr.onload = function () {
          var s = String(fr.result), data = s.slice(s.indexOf(',') + 1);
          blobs[token] = data;
          results[token] = { ok: true, length: data.length, mime: b.type || null };
        };
        fr.onerror = function () { results[token] = { ok: false, error: 'unreadable' }; };
        fr.readAsDataURL(b);
      }).catch(function () { results[token] = { ok: false, error: 'unreadable' }; });
      return true;
    },

    blobChunk: function (token, offset) {
      var s = blobs[token];
      return s == null ? null : s.slice(offset, offset + CHUNK);
    },

    blobDone: function (token) {
      delete blobs[token];
      delete results[token];
      return true;
    },

    downloadName: function (url) {
      var list = document.querySelectorAll('a[download]');
      for (var i = 0; i < list.length; i++) {
        if (list[i].href === url) return list[i].getAttribute('download') || null;
      }
      return null;
    },

    take: function (token) {
      if (!(token in results)) return null;
      var r = results[token];
      delete results[token];
      return r;
    },

    discard: function (token) {
      delete results[token];
      return true;
    }
  };

  function links(max) {
    var out = [], list = document.links;
    for (var i = 0; i < list.length && out.length < max; i++) {
      var t = clean(list[i].innerText, 200);
      if (t && /^https?:/.test(list[i].href)) out.push({ text: t, url: list[i].href });
    }
    return out;
  }

  function images(max) {
    var out = [], list = document.images;
    for (var i = 0; i < list.length && out.length < max; i++) {
      var alt = clean(list[i].alt, 200);
      if (alt && list[i].currentSrc) out.push({ alt: alt, url: list[i].currentSrc });
    }
    return out;
  }

  // Scrolls down the page a screen at a time so lazily loaded content appears, then goes back.
  function expand(done) {
    var x = window.scrollX, y = window.scrollY, steps = 0;
    (function step() {
      var bottom = window.scrollY + window.innerHeight >= document.documentElement.scrollHeight - 2;
      if (bottom || steps++ >= 10) { window.scrollTo(x, y); done(); return; }
      window.scrollBy(0, window.innerHeight);
      setTimeout(step, 150);
    })();
  }

  window[bridgeName] = function (s) { return s === secret ? api : null; };
}
