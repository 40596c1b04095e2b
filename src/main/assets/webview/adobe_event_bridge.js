// Runs when a page has loaded: reports its touches to the native side, after the page's handlers
// (bubbling phase on window), as jsEvent(type, deltaX, deltaY, |deltaX|, |deltaY|, consumed).
// consumed: the page prevented the default or a scrollable element of its own took the move.
(function () {
    var nativeOverlay = window._adobedps_native_overlay;
    if (!nativeOverlay || window._adobedpsBridgeInstalled) {
        return;
    }
    window._adobedpsBridgeInstalled = true;
    var isApi15 = VALUE_FROM_JAVA__IS_API_15;
    var state = window._adobedpsTouch || (window._adobedpsTouch = { x: 0, y: 0, consumed: false });

    function send(e) {
        var dx = 0, dy = 0;
        var t = e.touches[0] || e.changedTouches[0];
        if (e.type === 'touchstart') {
            if (!isApi15) {
                return;
            }
        } else if (t) {
            dx = Math.round(t.clientX - state.x);
            dy = Math.round(t.clientY - state.y);
        }
        nativeOverlay.jsEvent(e.type, dx, dy, Math.abs(dx), Math.abs(dy), e.defaultPrevented || state.consumed);
    }

    ['touchstart', 'touchmove', 'touchend', 'touchcancel', 'touchleave'].forEach(function (type) {
        window.addEventListener(type, send, false);
    });
})();
