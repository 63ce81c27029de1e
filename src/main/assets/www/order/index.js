// The order page of the mall (plainest form; the mall's own pages are not in this repository).
module.exports = {};
