// MRAID 2.0 for html ads. Calls of the ad go to the native MraidBridge, which the web view names
// MASTMRAIDWebView; MraidWebView and MraidBridge call the set*/fire* functions to keep it current.
var mraid = (function () {
    var state = 'loading';
    var placementType = 'inline';
    var viewable = false;
    var listeners = {};
    var supported = {};
    var screenSize = { width: 0, height: 0 };
    var maxSize = { width: 0, height: 0 };
    var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
    var expandProperties = { width: 0, height: 0, useCustomClose: false, isModal: true };
    var resizeProperties = { width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: 'top-right', allowOffscreen: true };
    var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };

    function copy(from, into) {
        var result = into || {};
        for (var key in from) {
            result[key] = from[key];
        }
        return result;
    }

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, args || []);
        }
    }

    return {
        getVersion: function () { return '2.0'; },

        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },

        // Without a listener every listener of the event is removed.
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (listener === undefined || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },

        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return viewable; },
        supports: function (feature) { return supported[feature] === true; },

        expand: function () { MASTMRAIDWebView.expand(); },
        close: function () { MASTMRAIDWebView.close(); },
        resize: function () { MASTMRAIDWebView.resize(); },
        open: function (url) { MASTMRAIDWebView.open(url); },
        playVideo: function (url) { MASTMRAIDWebView.playVideo(url); },
        createCalendarEvent: function (event) { MASTMRAIDWebView.createCalendarEvent(JSON.stringify(event)); },
        storePicture: function (url) { MASTMRAIDWebView.storePicture(url); },

        useCustomClose: function (flag) {
            expandProperties.useCustomClose = !!flag;
            MASTMRAIDWebView.setExpandProperties(JSON.stringify(expandProperties));
        },
        getExpandProperties: function () { return copy(expandProperties); },
        setExpandProperties: function (properties) {
            copy(properties, expandProperties);
            MASTMRAIDWebView.setExpandProperties(JSON.stringify(expandProperties));
        },
        getResizeProperties: function () { return copy(resizeProperties); },
        setResizeProperties: function (properties) {
            copy(properties, resizeProperties);
            MASTMRAIDWebView.setResizeProperties(JSON.stringify(resizeProperties));
        },
        getOrientationProperties: function () { return copy(orientationProperties); },
        setOrientationProperties: function (properties) {
            copy(properties, orientationProperties);
            MASTMRAIDWebView.setOrientationProperties(JSON.stringify(orientationProperties));
        },

        getScreenSize: function () { return copy(screenSize); },
        getMaxSize: function () { return copy(maxSize); },
        getDefaultPosition: function () { return copy(defaultPosition); },
        getCurrentPosition: function () { return copy(currentPosition); },

        // Called by the native side
        setPlacementType: function (type) { placementType = type; },
        setScreenSize: function (size) { screenSize = size; },
        setMaxSize: function (size) { maxSize = size; },
        setDefaultPosition: function (position) { defaultPosition = position; },
        setCurrentPosition: function (position) { currentPosition = position; },
        setSupports: function (feature, isSupported) { supported[feature] = isSupported; },
        setViewable: function (isViewable) {
            if (viewable !== isViewable) {
                viewable = isViewable;
                fire('viewableChange', [isViewable]);
            }
        },
        setState: function (newState) {
            state = newState;
            fire('stateChange', [newState]);
        },
        fireEvent: function (event) { fire(event); },
        fireErrorEvent: function (message, action) { fire('error', [message, action]); }
    };
})();
