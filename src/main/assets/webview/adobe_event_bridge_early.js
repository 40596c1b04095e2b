// Runs when a page starts loading: keeps the touch state the bridge reports from and records
// where each touch starts, in the capture phase before the page's own handlers.
(function () {
    if (window._adobedpsTouch) {
        return;
    }
    var state = window._adobedpsTouch = { x: 0, y: 0, consumed: false };
    window.addEventListener('touchstart', function (e) {
        var t = e.touches[0];
        state.x = t ? t.clientX : 0;
        state.y = t ? t.clientY : 0;
        state.consumed = false;
    }, true);
})();
