// Deft runtime elements: <deft-widget app="<app id>" size="CxR"> (also <fl-widget>).
// Each widget reads the index at /_deft/v1/widgets.json and frames the app's widget page at its
// origin. An app that is missing or declares no widget shows a quiet "Widget unavailable"; one
// that still needs permission shows a setup link the launcher opens on tap. Only the first CAP
// widgets on a page get a frame. The page redraws on the `deft:widgets` event.
const INDEX = '/_deft/v1/widgets.json';
const CAP = 6;
let index = null;

function loadIndex(fresh) {
  if (!index || fresh) {
    index = fetch(INDEX, { cache: 'no-store' })
      .then((r) => (r.ok ? r.json() : {}))
      .catch(() => ({}));
  }
  return index;
}

function quiet(el, text, setupFor) {
  const q = document.createElement(setupFor ? 'a' : 'div');
  q.className = setupFor ? 'deft-widget-quiet deft-widget-setup' : 'deft-widget-quiet';
  if (setupFor) q.href = 'deft://setup/' + encodeURIComponent(setupFor);
  q.textContent = text;
  el.replaceChildren(q);
}

function span(el, size) {
  const m = /^([1-4])x([1-4])$/.exec(size || '');
  const cols = m ? Number(m[1]) : 1;
  const rows = m ? Number(m[2]) : 1;
  el.style.gridColumn = 'span ' + cols;
  el.style.gridRow = 'span ' + rows;
}

function placed() {
  return Array.from(document.querySelectorAll('deft-widget,fl-widget'));
}

class DeftWidget extends HTMLElement {
  static get observedAttributes() { return ['app', 'size']; }

  connectedCallback() { this.draw(false); }

  attributeChangedCallback() { if (this.isConnected) this.draw(false); }

  async draw(fresh) {
    const app = this.getAttribute('app') || '';
    const size = this.getAttribute('size') || '1x1';
    span(this, size);
    if (placed().indexOf(this) >= CAP) { quiet(this, 'Widget unavailable'); return; }
    const entry = (await loadIndex(fresh))[app];
    if (!entry || !entry.origin || !entry.page) { quiet(this, 'Widget unavailable'); return; }
    if (entry.state === 'setup') { quiet(this, 'Tap to set up ' + (entry.name || 'this widget'), app); return; }
    const page = String(entry.page).replace(/^\.?\//, '');
    const src = entry.origin.replace(/\/$/, '') + '/' + page + (page.includes('?') ? '&' : '?') + 'size=' + encodeURIComponent(size);
    const old = this.querySelector('iframe');
    if (old && old.src === src) return;
    const frame = document.createElement('iframe');
    frame.src = src;
    frame.title = entry.name || app;
    frame.loading = 'eager';
    this.replaceChildren(frame);
  }
}

function redraw() {
  loadIndex(true);
  placed().forEach((w) => w.draw && w.draw(false));
}

if (!customElements.get('deft-widget')) {
  customElements.define('deft-widget', DeftWidget);
  customElements.define('fl-widget', class extends DeftWidget {});
  addEventListener('deft:widgets', redraw);
  addEventListener('fl:widgets', redraw);
}

export { DeftWidget };
