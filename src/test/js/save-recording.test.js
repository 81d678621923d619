// Runs save-recording.js as RecordingDownload.start does, with a minimal stand-in for the page's
// window, and plays the app's side of the channel.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');

test('sends a recording of more than one chunk as metadata and base64 chunks', async () => {
    const recording = Buffer.from(Array.from({length: 200000}, (_, i) => (i * 31) % 251));
    const href = URL.createObjectURL(new Blob([recording], {type: 'video/webm;codecs=vp9'}));
    let listener;
    globalThis.window = {addEventListener: (type, f) => { listener = f; }, removeEventListener() {}};
    globalThis.document = {links: [{href, download: 'Practice 1.webm'}]};
    const script = fs.readFileSync(path.join(__dirname, '../../main/assets/save-recording.js'), 'utf8');
    assert.strictEqual((0, eval)(script + '(' + JSON.stringify(href) + ',"token",67108864,98304)'), true);

    const {port1: app, port2} = new MessageChannel();
    const messages = [];
    const done = new Promise(resolve => {
        app.onmessage = ({data}) => {
            messages.push(data);
            const received = messages.slice(1).reduce((sum, chunk) => sum + Buffer.from(chunk, 'base64').length, 0);
            if (received < recording.length) app.postMessage('next');
            else { app.postMessage('close'); app.close(); resolve(); }
        };
    });
    listener({data: 'other', ports: []});
    listener({data: 'token', ports: [port2]});
    await done;

    assert.deepStrictEqual(JSON.parse(messages[0]), {size: 200000, mime: 'video/webm', name: 'Practice 1.webm'});
    assert.deepStrictEqual(messages.slice(1).map(chunk => chunk.length), [131072, 131072, 4524]);
    assert.deepStrictEqual(Buffer.concat(messages.slice(1).map(chunk => Buffer.from(chunk, 'base64'))), recording);
});
