// The page side of DeftJsBridge: injected at document start, it speaks the bridge's frame protocol
// over the `jsBridge` web message listener and exposes window.deftBridge.
(function () {
  var port = window.jsBridge;
  if (!port || window.deftBridge) return;
  var seq = 0, waiting = {}, subs = Object.create(null), readyDone;
  var ready = new Promise(function (resolve) { readyDone = resolve; });

  function send(frame) { port.postMessage(JSON.stringify(frame)); }
  function nextId() { return String(++seq); }
  function setAll(set, items) { set.clear(); (items || []).forEach(function (m) { set.add(m); }); }

  function request(frame) {
    return new Promise(function (resolve, reject) {
      frame.id = nextId();
      waiting[frame.id] = {resolve: resolve, reject: reject};
      send(frame);
    });
  }

  var bridge = {
    ready: ready,
    allowed: new Set(),
    askable: new Set(),
    caps: new Set(),
    invoke: function (method, args) {
      return request({type: 'invoke', method: String(method), args: args === undefined ? {} : args});
    },
    ping: function () { return request({type: 'ping'}); },
    subscribe: function (event, fn) {
      if (typeof fn !== 'function') return function () {};
      var id = nextId();
      (subs[event] || (subs[event] = {}))[id] = fn;
      send({type: 'subscribe', event: String(event), id: id});
      return function () {
        if (!subs[event] || !subs[event][id]) return;
        delete subs[event][id];
        send({type: 'unsubscribe', event: String(event), id: id});
      };
    }
  };

  function grants(m) {
    setAll(bridge.allowed, m.allowed);
    setAll(bridge.askable, m.askable);
    setAll(bridge.caps, m.caps);
  }

  port.addEventListener('message', function (ev) {
    var m;
    try { m = JSON.parse(ev.data); } catch (e) { return; }
    if (!m || typeof m !== 'object') return;
    if (m.type === 'ready') {
      bridge.appId = m.appId;
      grants(m);
      readyDone(bridge);
    } else if (m.type === 'grants') {
      grants(m);
    } else if (m.type === 'result') {
      var w = waiting[m.id];
      if (!w) return;
      delete waiting[m.id];
      if (m.ok) { w.resolve(m.value); return; }
      var error = m.error || {};
      var err = new Error(error.message || 'bridge error');
      err.code = error.code || 'unsupported';
      w.reject(err);
    } else if (m.type === 'event') {
      var listeners = subs[m.name] || {};
      Object.keys(listeners).forEach(function (id) {
        try { listeners[id](m.payload); }
        catch (x) { setTimeout(function () { throw x; }); }
      });
    }
  });

  try { Object.defineProperty(window, 'deftBridge', {value: bridge, enumerable: true}); }
  catch (e) { window.deftBridge = bridge; }
  send({type: 'hello'});
})();
