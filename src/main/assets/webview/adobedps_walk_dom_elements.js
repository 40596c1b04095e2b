// Marks the page's own scrollable elements: a move inside one that can scroll is consumed by the
// page, so the viewer leaves the gesture to the web view.
(function () {
    var state = window._adobedpsTouch || (window._adobedpsTouch = { x: 0, y: 0, consumed: false });
    function scrolls(el) {
        var style = window.getComputedStyle(el);
        var x = /auto|scroll/.test(style.overflowX) && el.scrollWidth > el.clientWidth;
        var y = /auto|scroll/.test(style.overflowY) && el.scrollHeight > el.clientHeight;
        return x || y;
    }
    var all = document.body ? document.body.getElementsByTagName('*') : [];
    for (var i = 0; i < all.length; i++) {
        var el = all[i];
        if (!el._adobedpsWalked && scrolls(el)) {
            el._adobedpsWalked = true;
            el.addEventListener('touchmove', function () { state.consumed = true; }, false);
        }
    }
})();
