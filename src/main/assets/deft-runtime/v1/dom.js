// Deft runtime DOM helpers: html`` templates with escaped values and render(), which writes
// through the page's one Trusted Types policy ("deft"), as the app CSP requires.
const ESC = { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;', '`': '&#96;' };
const escape = (v) => String(v).replace(/[&<>"'`]/g, (c) => ESC[c]);

class Html {
  constructor(text) { this.text = text; }
  toString() { return this.text; }
}

function part(v) {
  if (v == null || v === false) return '';
  if (v instanceof Html) return v.text;
  if (Array.isArray(v)) return v.map(part).join('');
  return escape(v);
}

/** A template whose interpolated values are escaped; nested html`` values and arrays are kept. */
export function html(strings, ...values) {
  let out = strings[0];
  for (let i = 0; i < values.length; i++) out += part(values[i]) + strings[i + 1];
  return new Html(out);
}

/** Marks trusted markup so html`` keeps it as is. */
export function raw(text) { return new Html(String(text)); }

let policy;
function trusted(text) {
  if (policy === undefined) {
    policy = null;
    try {
      if (typeof window.__deftTT === 'function') policy = window.__deftTT();
      else if (window.trustedTypes) policy = trustedTypes.createPolicy('deft', { createHTML: (s) => s });
    } catch (e) { policy = null; }
  }
  return policy ? policy.createHTML(text) : text;
}

/** Replaces the content of [root] with [template] (an html`` value or text, which is escaped). */
export function render(root, template) {
  const text = template instanceof Html ? template.text : escape(template == null ? '' : template);
  root.innerHTML = trusted(text);
  return root;
}
