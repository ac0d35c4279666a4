window.playerLoaded = true;
