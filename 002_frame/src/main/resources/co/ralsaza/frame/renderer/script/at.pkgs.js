/*
 * Loaded first into each renderer's shared root scope: the at.pkgs namespace and what the main
 * scripts share.
 */
var at = at || {};
at.pkgs = at.pkgs || {};

/**
 * Text of a value for the output: null and undefined give '', Java strings become script strings.
 */
at.pkgs.string = function (value) {
  return value === null || value === undefined ? '' : String(value);
};
