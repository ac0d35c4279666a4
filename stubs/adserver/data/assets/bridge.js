window.bridgeLoaded = true;
