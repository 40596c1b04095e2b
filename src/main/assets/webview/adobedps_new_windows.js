// Sends pages that ask for a new window (window.open, links with a target) to the native side.
(function () {
    var nativeOverlay = window._adobedps_native_overlay;
    if (!nativeOverlay || window._adobedpsNewWindowsInstalled) {
        return;
    }
    window._adobedpsNewWindowsInstalled = true;
    window.open = function (url) {
        nativeOverlay.openInNewWindow(String(url));
        return null;
    };
    document.addEventListener('click', function (e) {
        var a = e.target;
        while (a && a.nodeName !== 'A') {
            a = a.parentNode;
        }
        if (a && a.href && a.target && !/^_(self|parent|top)$/i.test(a.target)) {
            e.preventDefault();
            nativeOverlay.openInNewWindow(a.href);
        }
    }, false);
})();
