/*
 * Bridge between an HTML bundle's page and the app.
 *
 * The app copies this file into the bundle's tools/lib/ folder before it opens the page, and
 * registers its JavaScript interface under the name MIRADOINTERFACE. A page loads this script
 * and calls the functions of window.appBridge; each one hands its call to the app. Outside the
 * app (in a browser) the interface is missing and the calls do nothing.
 *
 *   appBridge.ready()                   the page has loaded
 *   appBridge.trackEvent(value)         an analytics value to record
 *   appBridge.slideshowTapped(index)    open the gallery at that slide (0-based)
 *   appBridge.fontsizeChanged(size)     remember the reader's font size, e.g. "small", "medium", "large"
 *   appBridge.closeArticle()            close the page
 *   appBridge.fontsize()                the font size the app opened the page with (?fontsize=...)
 */
(function (window) {
    'use strict';

    function call(method, arg) {
        var bridge = window.MIRADOINTERFACE;
        if (!bridge || typeof bridge[method] !== 'function') {
            return false;
        }
        if (arguments.length > 1) {
            bridge[method](String(arg));
        } else {
            bridge[method]();
        }
        return true;
    }

    function queryValue(name) {
        var query = window.location.search.replace(/^\?/, '').split('&');
        for (var i = 0; i < query.length; i++) {
            var pair = query[i].split('=');
            if (decodeURIComponent(pair[0]) === name) {
                return pair.length > 1 ? decodeURIComponent(pair[1]) : '';
            }
        }
        return null;
    }

    window.appBridge = {
        ready: function () { return call('onReady'); },
        trackEvent: function (value) { return call('onTrackEvent', value); },
        slideshowTapped: function (index) { return call('onSlideshowTapped', index); },
        fontsizeChanged: function (size) { return call('onFontsizeChanged', size); },
        closeArticle: function () { return call('onCloseArticle'); },
        fontsize: function () { return queryValue('fontsize') || 'medium'; }
    };

    // Tell the app once the page has loaded.
    if (document.readyState === 'complete') {
        window.appBridge.ready();
    } else {
        window.addEventListener('load', function () { window.appBridge.ready(); });
    }
})(window);
