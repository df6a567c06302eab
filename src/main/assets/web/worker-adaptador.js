// Posto pelo app na frente do script do worker: dá ao Worker dedicado o lado de SharedWorker, um
// evento connect com uma porta, para que o script original rode sem mudança.
(function () {
  'use strict';
  var escopo = self;
  var ouvintes = [];
  var fila = [];
  var aoMensagem = null;
  var aberta = false;

  var porta = {
    postMessage: function (m, t) { escopo.postMessage(m, t); },
    start: abrir,
    close: function () {},
    addEventListener: function (t, f) { if (t === 'message') ouvintes.push(f); },
    removeEventListener: function (t, f) {
      ouvintes = ouvintes.filter(function (g) { return g !== f; });
    },
  };
  // Como numa MessagePort, pôr onmessage abre a porta; com addEventListener, é start() que abre.
  Object.defineProperty(porta, 'onmessage', {
    get: function () { return aoMensagem; },
    set: function (f) { aoMensagem = f; abrir(); },
  });

  function entregar(e) {
    if (aoMensagem) aoMensagem.call(porta, e);
    ouvintes.forEach(function (f) { f.call(porta, e); });
  }

  function abrir() {
    aberta = true;
    while (fila.length) entregar(fila.shift());
  }

  escopo.addEventListener('message', function (e) {
    if (aberta) entregar(e); else fila.push(e);
  });

  setTimeout(function () {
    var ev = new Event('connect');
    Object.defineProperty(ev, 'ports', { value: [porta] });
    Object.defineProperty(ev, 'source', { value: porta });
    if (typeof escopo.onconnect === 'function') escopo.onconnect(ev);
    escopo.dispatchEvent(ev);
  }, 0);
})();
