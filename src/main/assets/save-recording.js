/*
 * The page's half of a recording export. RecordingDownload.start evaluates this function followed
 * by (href, token, limit, chunk); it returns true at once. It then waits for the window message
 * whose data is the token and takes the port that comes with it, sends one JSON metadata message
 * (size, mime without parameters and the link's download name where the page gives one), and
 * answers each "next" with the following chunk bytes of the blob at href as padded base64. It
 * sends "error" when the blob can't be read, is empty or is over limit, and closes its port on
 * "close".
 */
(function (href, token, limit, chunk) {
    var recording = fetch(href).then(function (response) { return response.blob(); });
    var link = Array.prototype.find.call(document.links, function (a) { return a.href === href; });
    window.addEventListener('message', function receive(event) {
        if (event.data !== token || !event.ports || !event.ports.length) return;
        window.removeEventListener('message', receive);
        var port = event.ports[0];
        var blob = null;
        var sent = 0;
        function fail() { port.postMessage('error'); }
        port.onmessage = function (message) {
            if (message.data === 'close') {
                port.close();
            } else if (message.data === 'next' && blob) {
                var part = blob.slice(sent, sent + chunk);
                sent += part.size;
                part.arrayBuffer().then(function (buffer) {
                    var bytes = new Uint8Array(buffer);
                    var text = '';
                    for (var i = 0; i < bytes.length; i += 8192) {
                        text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
                    }
                    port.postMessage(btoa(text));
                }, fail);
            }
        };
        recording.then(function (value) {
            if (!value.size || value.size > limit) throw new Error('size');
            blob = value;
            port.postMessage(JSON.stringify({
                size: value.size,
                mime: value.type.split(';')[0].trim(),
                name: link && link.download || undefined
            }));
        }).catch(fail);
    });
    return true;
})
