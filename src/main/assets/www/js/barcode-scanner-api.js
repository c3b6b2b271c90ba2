// The mini-app screen's barcode scanner, which SecondaryWebViewActivity.startCaptureIntent loads
// once the camera permission is granted. Atlayo.openBarcodeScanner(options, callback) shows the back
// camera full screen, decodes with ZXing (zxing-library.min.js, served next to this file) and
// answers callback({success, cancelled, text, format, error}) once.
(function () {
  var atlayo = window.Atlayo = window.Atlayo || {};
  var zxingSrc = document.currentScript.src.replace('barcode-scanner-api.js', 'zxing-library.min.js');
  var closeOpenScanner = null;

  function loadZXing(then) {
    if (window.ZXing) return then();
    var script = document.createElement('script');
    script.src = zxingSrc;
    script.onload = function () { then(); };
    script.onerror = function () { then('Failed to load ZXing'); };
    document.head.appendChild(script);
  }

  atlayo.openBarcodeScanner = function (options, callback) {
    if (closeOpenScanner) closeOpenScanner({ success: false, cancelled: true });
    loadZXing(function (error) {
      if (error) return callback({ success: false, cancelled: false, error: error });
      var reader = new ZXing.BrowserMultiFormatReader();
      var box = document.createElement('div');
      box.style.cssText = 'position:fixed;left:0;top:0;right:0;bottom:0;z-index:2147483647;background:#000';
      box.innerHTML = '<video playsinline muted style="width:100%;height:100%;object-fit:cover"></video>'
        + '<button style="position:absolute;left:50%;bottom:32px;transform:translateX(-50%);padding:10px 24px">Cancel</button>';
      document.body.appendChild(box);
      var open = true;
      function close(result) {
        if (!open) return;
        open = false;
        closeOpenScanner = null;
        reader.reset();
        box.remove();
        callback(result);
      }
      closeOpenScanner = close;
      box.querySelector('button').onclick = function () { close({ success: false, cancelled: true }); };
      reader.decodeOnceFromConstraints({ video: { facingMode: 'environment' } }, box.querySelector('video'))
        .then(function (result) {
          close({ success: true, cancelled: false, text: result.getText(), format: ZXing.BarcodeFormat[result.getBarcodeFormat()] });
        })
        .catch(function (e) { close({ success: false, cancelled: false, error: String((e && e.message) || e) }); });
    });
  };

  // The screen's Back asks this first: an open scanner closes as cancelled.
  var pageBack = window.handleCustomCameraBack;
  window.handleCustomCameraBack = function () {
    if (!closeOpenScanner) return typeof pageBack === 'function' && pageBack();
    closeOpenScanner({ success: false, cancelled: true });
    return true;
  };

  atlayo.barcodeScannerInjected = true;
})();
