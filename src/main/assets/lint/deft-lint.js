// Deft lint: static checks over an app's files, run headless by DeftLintEngine.
//   globalThis.deftLint.run({profile, files: {path: text}, catalog?, limits: {textBytes, maxFiles, packageBytes}})
//   -> [{id, severity: "error" | "warn", path, line, col, message}]
// Profiles: "app" (a project or package: needs manifest.json) and "canvas" (the Home page).
// A finding is suppressed by a comment `deft-allow FL123: reason` (or a family, `FL1xx: reason`)
// on its own line or the line above.
(function () {
  'use strict';

  function lineCol(text, index) {
    var line = 1, last = -1;
    for (var i = 0; i < index; i++) if (text.charCodeAt(i) === 10) { line++; last = i; }
    return { line: line, col: index - last };
  }

  function allowed(text, line, id) {
    var lines = text.split('\n');
    var re = /deft-allow\s+FL(\d)(xx|\d{2})\s*:\s*\S/g;
    for (var n = Math.max(0, line - 2); n < Math.min(lines.length, line); n++) {
      var m;
      re.lastIndex = 0;
      while ((m = re.exec(lines[n]))) {
        if (m[2] === 'xx' ? id.charAt(2) === m[1] : id === 'FL' + m[1] + m[2]) return true;
      }
    }
    return false;
  }

  function run(payload) {
    var out = [];
    var files = (payload && payload.files) || {};
    var profile = (payload && payload.profile) || 'app';
    var limits = (payload && payload.limits) || {};
    var catalog = payload && payload.catalog && payload.catalog.capabilities;
    var paths = Object.keys(files).sort();

    function add(id, severity, path, index, message) {
      var text = files[path] || '';
      var at = index >= 0 ? lineCol(text, index) : { line: 1, col: 1 };
      if (path && allowed(text, at.line, id)) return;
      out.push({ id: id, severity: severity, path: path, line: at.line, col: at.col, message: message });
    }

    function each(path, re, fn) {
      var text = files[path], m;
      re.lastIndex = 0;
      while ((m = re.exec(text))) fn(m);
    }

    // Limits.
    if (limits.maxFiles && paths.length > limits.maxFiles) {
      add('FL401', 'error', '', -1, paths.length + ' files; the limit is ' + limits.maxFiles);
    }
    paths.forEach(function (p) {
      var bytes = unescape(encodeURIComponent(files[p])).length;
      if (limits.textBytes && bytes > limits.textBytes) {
        add('FL402', 'error', p, -1, 'file is ' + bytes + ' bytes; the text limit is ' + limits.textBytes);
      }
    });

    // Manifest and declared capabilities.
    var declared = null;
    if (profile !== 'canvas') {
      if (!('manifest.json' in files)) {
        add('FL001', 'error', '', -1, 'manifest.json is missing');
      } else {
        var manifest = null;
        try { manifest = JSON.parse(files['manifest.json']); } catch (e) {
          add('FL002', 'error', 'manifest.json', -1, 'manifest.json is not valid JSON: ' + e.message);
        }
        if (manifest) {
          declared = {};
          (Array.isArray(manifest.capabilities) ? manifest.capabilities : []).forEach(function (c) {
            var id = typeof c === 'string' ? c : c && c.id;
            if (!id) return;
            declared[id] = true;
            if (catalog && !catalog[id]) {
              add('FL101', 'error', 'manifest.json', files['manifest.json'].indexOf('"' + id + '"'), 'unknown capability "' + id + '"');
            }
          });
          var start = String(manifest.start_url || './index.html').replace(/^\.?\//, '').split(/[?#]/)[0] || 'index.html';
          if (!(start in files)) add('FL003', 'error', 'manifest.json', files['manifest.json'].indexOf('start_url'), 'start_url ' + start + ' is not in the app');
        }
      }
    }

    // Bridge calls: known methods, covered by a declared capability.
    var methodCap = {};
    if (catalog) {
      Object.keys(catalog).forEach(function (cap) {
        (catalog[cap].methods || []).forEach(function (m) { methodCap[m] = cap; });
      });
    }
    paths.forEach(function (p) {
      if (!/\.(m?js|html?)$/i.test(p)) return;
      each(p, /\binvoke\(\s*['"`]([A-Za-z][\w]*\.[\w.]+)['"`]/g, function (m) {
        if (!catalog) return;
        var cap = methodCap[m[1]];
        if (!cap) add('FL102', 'error', p, m.index, 'unknown bridge method ' + m[1]);
        else if (declared && !declared[cap]) add('FL103', 'error', p, m.index, m[1] + ' needs capability "' + cap + '" in manifest.json');
      });
      each(p, /(^|[^\w.])(alert|confirm|prompt)\s*\(/g, function (m) {
        add('FL301', 'warn', p, m.index + m[1].length, m[2] + '() is disabled in Deft apps; use a dialog');
      });
      each(p, /\.(innerHTML|outerHTML)\s*=(?!=)|\binsertAdjacentHTML\s*\(|\bdocument\.write(ln)?\s*\(/g, function (m) {
        add('FL302', 'warn', p, m.index, 'raw HTML sinks need Trusted Types; use render() and html`` from /_deft/v1/dom.js');
      });
    });

    // Pages: the CSP allows same-origin scripts only.
    paths.forEach(function (p) {
      if (!/\.html?$/i.test(p)) return;
      var text = files[p];
      each(p, /<script\b([^>]*)>([\s\S]*?)<\/script>/gi, function (m) {
        var attrs = m[1];
        var src = /\bsrc\s*=\s*["']?([^"'\s>]+)/i.exec(attrs);
        if (src && /^(https?:)?\/\//i.test(src[1])) {
          add('FL203', 'error', p, m.index, 'remote script ' + src[1] + ': bundle it, or declare it as a dependency');
        } else if (!src && m[2].trim() && !/type\s*=\s*["']?importmap/i.test(attrs)) {
          add('FL201', 'error', p, m.index, 'inline <script> is blocked by the app CSP; move it to a .js file');
        }
      });
      each(p, /<[a-z][^>]*\s(on[a-z]+)\s*=/gi, function (m) {
        add('FL202', 'error', p, m.index, 'inline handler ' + m[1] + '= is blocked by the app CSP; use addEventListener');
      });
      var vp = /<meta[^>]+name\s*=\s*["']viewport["'][^>]*>/i.exec(text);
      if (/<html\b|<body\b|<head\b/i.test(text) && (!vp || !/viewport-fit\s*=\s*cover/i.test(vp[0]))) {
        add('FL204', 'warn', p, vp ? vp.index : -1, 'viewport meta without viewport-fit=cover; pad with env(safe-area-inset-*)');
      }
    });

    return out;
  }

  globalThis.deftLint = { run: run };
})();
