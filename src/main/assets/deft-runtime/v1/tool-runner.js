// Deft tool host (/_deft/v1/tool.html): loads the page tools the app's manifest declares and
// answers window.deftToolCall(id, fn, paramsJson) on the `deftTool` port with
// {id, ok, json} or {id, ok: false, error}. Posts {ready: true} once the modules are loaded.
const port = self.deftTool;
const fns = {};

function post(msg) {
  try { port && port.postMessage(JSON.stringify(msg)); } catch (e) {}
}

async function load() {
  const manifest = await fetch('/manifest.json', { cache: 'no-store' }).then((r) => r.json());
  const mods = new Set();
  for (const t of Array.isArray(manifest.tools) ? manifest.tools : []) {
    // Isolate tools ({isolate: "..."}) run elsewhere; page tools are "path#fn" strings.
    if (typeof t.handler === 'string' && t.handler.includes('#')) mods.add(t.handler.split('#')[0]);
  }
  for (const path of mods) {
    const mod = await import(new URL(path, location.origin + '/').href);
    for (const [name, f] of Object.entries(mod)) if (typeof f === 'function') fns[name] = f;
  }
}

const loaded = load().catch((e) => { console.error('[tool] ' + e); });

window.deftToolCall = async (id, fn, paramsJson) => {
  await loaded;
  try {
    const f = fns[fn];
    if (!f) throw new Error('no tool function ' + fn);
    const result = await f(JSON.parse(paramsJson || '{}'));
    post({ id, ok: true, json: JSON.stringify(result === undefined ? null : result) });
  } catch (e) {
    post({ id, ok: false, error: String((e && e.message) || e) });
  }
};

loaded.then(() => post({ ready: true }));
