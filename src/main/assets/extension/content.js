// Atlayo keychain content script (top frame only). It talks to the app through native messaging
// ("atlayo_keychain"):
// - on web pages: password-field focus and blur for the native suggestion strip, and saving a
//   login when a form with a password is submitted;
// - on every page: the page's theme colour;
// - on the internal keychain page (a data: document): its back state, the back hooks the app calls,
//   and the copy buttons.
(function () {
  'use strict';

  var APP = 'atlayo_keychain';
  var isWeb = location.protocol === 'http:' || location.protocol === 'https:';

  function send(msg) {
    try {
      browser.runtime.sendNativeMessage(APP, msg).catch(function () {});
    } catch (e) {
      // native messaging unavailable
    }
  }

  // ----- Theme colour -----

  var themeMeta = document.querySelector('meta[name="theme-color"]');
  if (themeMeta && themeMeta.content) {
    send({ type: 'THEME_COLOR', themeColor: themeMeta.content });
  }

  // ----- Passwords on web pages -----

  function isPassword(el) {
    return !!el && el.tagName === 'INPUT' && String(el.type).toLowerCase() === 'password';
  }

  // The last text-like input before the password field, within its form when it has one.
  function usernameField(pw) {
    var inputs = (pw.form || document).querySelectorAll('input');
    var found = null;
    for (var i = 0; i < inputs.length && inputs[i] !== pw; i++) {
      var t = String(inputs[i].type).toLowerCase();
      if (t === 'text' || t === 'email' || t === 'tel') {
        found = inputs[i];
      }
    }
    return found;
  }

  var port = null;
  var reqId = 0;
  var clientToken = Math.random().toString(36).slice(2) + Date.now().toString(36);
  // Credentials the app returned for this page; a submit that matches one is not saved again.
  var known = [];

  function nativePort() {
    if (!port) {
      port = browser.runtime.connectNative(APP);
      port.onMessage.addListener(function (m) {
        if (m && m.type === 'CREDENTIALS_RESPONSE' && m.clientToken === clientToken && m._reqId === reqId) {
          known = m.credentials || [];
        }
      });
      port.onDisconnect.addListener(function () {
        port = null;
      });
    }
    return port;
  }

  function postToPort(msg) {
    try {
      nativePort().postMessage(msg);
    } catch (e) {
      port = null;
    }
  }

  if (isWeb) {
    document.addEventListener('focusin', function (e) {
      if (!isPassword(e.target)) {
        return;
      }
      var user = usernameField(e.target);
      var prefer = user ? user.value : '';
      send({ type: 'PM_PASSWORD_FOCUS', pageUrl: location.href, preferUsername: prefer });
      reqId++;
      postToPort({
        type: 'GET_CREDENTIALS',
        url: location.href,
        preferUsername: prefer,
        _reqId: reqId,
        clientToken: clientToken
      });
    }, true);

    document.addEventListener('focusout', function (e) {
      if (isPassword(e.target)) {
        send({ type: 'PM_PASSWORD_BLUR' });
      }
    }, true);

    document.addEventListener('submit', function (e) {
      var form = e.target;
      if (!form || !form.querySelectorAll) {
        return;
      }
      var fields = form.querySelectorAll('input[type="password"]');
      var pw = null;
      for (var i = 0; i < fields.length; i++) {
        if (fields[i].value) {
          pw = fields[i];
          break;
        }
      }
      if (!pw) {
        return;
      }
      var user = usernameField(pw);
      var username = user ? user.value : '';
      for (var k = 0; k < known.length; k++) {
        if (known[k].username === username && known[k].password === pw.value) {
          return;
        }
      }
      postToPort({ type: 'SAVE_CREDENTIAL', url: location.href, username: username, password: pw.value });
    }, true);
  }

  // ----- Internal keychain page -----

  var view = location.protocol === 'data:' && document.body ? document.body.getAttribute('data-kc-view') : null;

  function goToBodyLink(attr) {
    return function () {
      var href = document.body.getAttribute(attr);
      if (href) {
        location.href = href;
      }
    };
  }

  if (view) {
    send({ type: 'KC_BACK_STATE', detail: view === 'detail' || view === 'edit', edit: view === 'edit' });
    // The app runs these from javascript: URLs in the page, so they are exported to the page.
    if (typeof exportFunction === 'function') {
      exportFunction(goToBodyLink('data-kc-exit'), window, { defineAs: '__atlayoKcExitDetail' });
      exportFunction(goToBodyLink('data-kc-discard'), window, { defineAs: '__atlayoKcDiscardEdit' });
    }
    document.addEventListener('click', function (e) {
      var el = e.target && e.target.closest ? e.target.closest('[data-kc-copy]') : null;
      if (el) {
        e.preventDefault();
        send({ type: 'KC_CLIPBOARD_COPY', text: el.getAttribute('data-kc-copy') });
      }
    }, true);
  }
})();
