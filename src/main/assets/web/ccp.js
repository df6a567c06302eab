// Liga o CCP da Amazon Connect (connect-streams) ao app: cada evento vai para Nativo.evento(JSON),
// com os campos que Evento.de lê; window.ccpApp recebe os comandos de Ccp.
(function () {
  'use strict';
  var q = new URLSearchParams(location.search);

  function enviar(tipo, campos) {
    var e = Object.assign({ tipo: tipo }, campos || {});
    if (window.Nativo) Nativo.evento(JSON.stringify(e));
  }

  var falta = ['RTCPeerConnection', 'Worker', 'connect'].filter(function (n) { return !window[n]; });
  if (!navigator.mediaDevices) falta.push('mediaDevices');
  if (falta.length) return enviar('incompativel', { detalhe: 'falta ' + falta.join(', ') });

  window.addEventListener('error', function (e) { enviar('erro', { detalhe: String(e.message) }); });

  connect.core.initCCP(document.getElementById('ccp'), {
    ccpUrl: q.get('ccp'),
    region: q.get('regiao'),
    loginPopup: false,
    softphone: { allowFramedSoftphone: true },
  });
  // Com o CCP de pé, um pulso periódico mostra ao app que a página segue viva.
  connect.core.onInitialized(function () {
    enviar('pronto');
    setInterval(function () { enviar('pulso'); }, 20000);
  });
  connect.core.onAuthFail(function () { enviar('login_expirado'); });
  connect.core.onAccessDenied(function () { enviar('acesso_negado'); });
  connect.core.onIframeRetriesExhausted(function () { enviar('erro', { detalhe: 'o CCP não carregou' }); });

  var agente = null;
  connect.agent(function (a) {
    agente = a;
    enviar('agente', { estado: a.getStatus().name });
    a.onStateChange(function (m) { enviar('agente', { estado: m.newState }); });
  });

  // Cada tipo de evento vai uma vez só por contato.
  var vistos = {};
  function uma(c, tipo, campos) {
    var chave = tipo + ':' + c.getContactId();
    if (vistos[chave]) return;
    vistos[chave] = true;
    enviar(tipo, Object.assign({ contato: c.getContactId(), canal: c.getType() }, campos));
  }

  connect.contact(function (c) {
    function chegando() {
      var quem = null;
      try {
        var ponta = c.getInitialConnection().getEndpoint();
        quem = ponta.phoneNumber || ponta.name || null;
      } catch (x) { /* sem conexão inicial */ }
      uma(c, 'chegando', {
        subtipo: c.getContactSubtype ? c.getContactSubtype() : null,
        quem: quem,
        fila: (c.getQueue() || {}).name || null,
        iniciacao: c.getInitiationMethod ? c.getInitiationMethod() : null,
      });
    }
    c.onIncoming(chegando);
    c.onConnecting(chegando);
    c.onAccepted(function () { uma(c, 'atendido'); });
    c.onConnected(function () { uma(c, 'atendido'); });
    c.onMissed(function () { uma(c, 'perdido'); });
    c.onEnded(function () { uma(c, 'encerrado'); });
  });

  function contato(id) {
    return agente && agente.getContacts().filter(function (c) { return c.getContactId() === id; })[0];
  }

  function falhou(o) {
    return { failure: function (e) { enviar('erro', { detalhe: o + ': ' + e }); } };
  }

  window.ccpApp = {
    atender: function (id) {
      var c = contato(id);
      if (c) c.accept(falhou('atender'));
    },
    recusar: function (id) {
      var c = contato(id);
      if (c) c.reject(falhou('recusar'));
    },
    ficarOffline: function () {
      if (!agente) return;
      var offline = agente.getAgentStates().filter(function (s) { return s.type === connect.AgentStateType.OFFLINE; })[0];
      if (offline) agente.setState(offline, falhou('ficar offline'));
    },
  };
})();
