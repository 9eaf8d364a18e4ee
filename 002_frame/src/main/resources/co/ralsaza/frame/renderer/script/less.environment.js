/*
 * Loaded before less-1.4.2.js into the LESS root scope: the surroundings that less expects. The
 * global object stands for the browser's window, and require('./tree') or require('../tree')
 * answers with the part of less that the file names.
 */
var window = this;

function require(name) {
  return window.less[name.split('/')[1]];
}
