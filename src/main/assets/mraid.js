// The MRAID 2.0 interface that ad creatives call (window.mraid). Commands go to the app as
// mraid://command?args navigations, one at a time; the app answers through window.mraidbridge.
(function () {
  var state = 'loading', placementType = 'inline', supports = {}, listeners = {}, queue = [], busy = false;

  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args || []); });
  }

  function send(command, params) {
    var query = Object.keys(params || {}).map(function (k) {
      return encodeURIComponent(k) + '=' + encodeURIComponent(params[k]);
    }).join('&');
    queue.push('mraid://' + command + (query ? '?' + query : ''));
    next();
  }

  function next() {
    if (busy || !queue.length) return;
    busy = true;
    window.location = queue.shift();
  }

  window.mraid = {
    getVersion: function () { return '2.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return state === 'default' || state === 'expanded'; },
    supports: function (feature) { return !!supports[feature]; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
    },
    open: function (url) { send('open', { url: url }); },
    expand: function () { send('expand'); },
    close: function () { send('close'); },
    playVideo: function (uri) { send('playVideo', { uri: uri }); }
  };

  window.mraidbridge = {
    setPlacementType: function (type) { placementType = type; },
    setSupports: function (feature, supported) { supports[feature] = supported; },
    setState: function (newState) { state = newState; fire('stateChange', [state]); },
    fireReadyEvent: function () { fire('ready'); },
    nativeCallComplete: function () { busy = false; next(); }
  };
})();
