// Troca o SharedWorker, que o WebView do Android não tem, por um Worker dedicado. O app reconhece o
// pedido do script pelo marcador __awsccpapp=1 e põe worker-adaptador.js na frente dele.
(function () {
  'use strict';
  if (window.__awsccpShim) return;
  window.__awsccpShim = true;
  var MARCADOR = '__awsccpapp=1';

  function marcar(url) {
    var u = new URL(url, location.href);
    u.search = u.search ? u.search + '&' + MARCADOR : '?' + MARCADOR;
    return u.href;
  }

  function repassar(alvo, worker) {
    alvo.addEventListener = function (t, f, o) { worker.addEventListener(t, f, o); };
    alvo.removeEventListener = function (t, f, o) { worker.removeEventListener(t, f, o); };
  }

  window.SharedWorker = function SharedWorker(url, opcoes) {
    var tipo = opcoes && typeof opcoes === 'object' && opcoes.type ? { type: opcoes.type } : undefined;
    var worker = new Worker(marcar(url), tipo);
    var porta = {
      postMessage: function (m, t) { worker.postMessage(m, t); },
      start: function () {},
      close: function () { worker.terminate(); },
    };
    repassar(porta, worker);
    Object.defineProperty(porta, 'onmessage', {
      get: function () { return worker.onmessage; },
      set: function (f) { worker.onmessage = f; },
    });
    this.port = porta;
    repassar(this, worker);
    Object.defineProperty(this, 'onerror', {
      get: function () { return worker.onerror; },
      set: function (f) { worker.onerror = f; },
    });
  };
})();
