// Stand-in for Node's fs: only what Showdown calls while it loads.
const File = Java.type('java.io.File');
exports.readdirSync = path => Java.from(new File(path).list());
