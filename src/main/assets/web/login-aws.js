// Posto pelo app nas páginas *.apps.signin.aws (LoginAwsCanal): preenche usuário e senha guardados
// no cofre e, ao entrar, manda ao app o que foi digitado, para ele oferecer guardar.
(function () {
  'use strict';
  var canal = window.AwsCcpCofre;
  if (!canal) return;
  var guardada = null;
  var ultimoEnvio = null;

  function campos() {
    return {
      usuario: document.querySelector(
        'input[autocomplete=username], input[name=username], input[type=email], input[type=text]'),
      senha: document.querySelector('input[type=password]'),
    };
  }

  // Pelo setter nativo, para o framework da página ver a mudança.
  function definir(campo, valor) {
    if (!campo || !valor || campo.value) return;
    Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set.call(campo, valor);
    campo.dispatchEvent(new Event('input', { bubbles: true }));
    campo.dispatchEvent(new Event('change', { bubbles: true }));
  }

  function preencher() {
    if (!guardada) return;
    var c = campos();
    definir(c.usuario, guardada.usuario);
    definir(c.senha, guardada.senha);
  }

  canal.onmessage = function (e) {
    try { guardada = JSON.parse(e.data); } catch (x) { return; }
    preencher();
  };

  // O usuário pode vir numa página e a senha na seguinte.
  function enviar() {
    var c = campos();
    if (c.usuario && c.usuario.value) sessionStorage.setItem('awsccp-usuario', c.usuario.value);
    var usuario = sessionStorage.getItem('awsccp-usuario');
    if (!c.senha || !c.senha.value || !usuario) return;
    var msg = JSON.stringify({ tipo: 'enviado', usuario: usuario, senha: c.senha.value });
    if (msg === ultimoEnvio) return;
    ultimoEnvio = msg;
    canal.postMessage(msg);
  }

  document.addEventListener('submit', enviar, true);
  document.addEventListener('keydown', function (e) { if (e.key === 'Enter') enviar(); }, true);
  document.addEventListener('click', function (e) {
    if (e.target.closest && e.target.closest('button[type=submit], input[type=submit]')) enviar();
  }, true);
  document.addEventListener('DOMContentLoaded', function () {
    canal.postMessage(JSON.stringify({ tipo: 'pedir' }));
    new MutationObserver(preencher).observe(document.documentElement, { childList: true, subtree: true });
  });
})();
