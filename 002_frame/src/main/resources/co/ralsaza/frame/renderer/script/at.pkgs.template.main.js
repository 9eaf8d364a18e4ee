/*
 * Loaded into each render's fork. Runs a page as a script template: <%= expr %> writes the value
 * of expr, <% code %> runs code, and all other text is written as it is.
 */
function compile(content) {
  var pattern = /<%(=?)([\s\S]*?)%>/g;
  var source = 'var out = [];\n';
  var last = 0;
  var match;
  while ((match = pattern.exec(content)) !== null) {
    source += 'out.push(' + JSON.stringify(content.substring(last, match.index)) + ');\n';
    source += match[1] ? 'out.push(at.pkgs.string(' + match[2] + '));\n' : match[2] + '\n';
    last = pattern.lastIndex;
  }
  source += 'out.push(' + JSON.stringify(content.substring(last)) + ');\n';
  return new Function('path', 'time', source + 'return out.join("");');
}

function main(content, path, time) {
  return compile(at.pkgs.string(content))(at.pkgs.string(path), at.pkgs.string(time));
}
