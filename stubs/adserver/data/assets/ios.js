window.iosBridge = true;
