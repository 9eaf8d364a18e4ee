/*
 * Loaded into each render's fork. main(path, source, loader) compiles the LESS source and returns
 * the CSS; @import "x.less" reads loader.load("x.less"), and an error fails the render with less's
 * message.
 */
less.Parser.importer = function (file, currentFileInfo, callback, env) {
  var data = at.pkgs.string(currentFileInfo.loader.load(file));
  var sheetEnv = new less.tree.parseEnv(env);
  sheetEnv.processImports = false;
  sheetEnv.contents[file] = data;
  sheetEnv.currentFileInfo = {
    filename: file,
    rootpath: currentFileInfo.rootpath,
    currentDirectory: '',
    entryPath: currentFileInfo.entryPath,
    rootFilename: currentFileInfo.rootFilename,
    loader: currentFileInfo.loader
  };
  new less.Parser(sheetEnv).parse(data, function (e, root) {
    callback(e, root, file);
  });
};

function main(path, source, loader) {
  var name = at.pkgs.string(path);
  var css = null;
  var failure = null;
  var parser = new less.Parser({
    currentFileInfo: { filename: name, rootpath: '', currentDirectory: '', entryPath: '', rootFilename: name, loader: loader }
  });
  parser.parse(at.pkgs.string(source), function (e, root) {
    if (e) { failure = e; return; }
    try {
      css = root.toCSS();
    } catch (error) {
      failure = error;
    }
  });
  if (failure) {
    throw new Error((failure.filename || name) + (failure.line ? ':' + failure.line : '') + ': ' + failure.message);
  }
  return css;
}
