// The reader document of the page, as WebDetailView evaluates it after Readability.js: the page's
// article parsed by Readability (title, byline, content, ...) under payload.document, or no document
// where the page has no article.
(function () {
  return { payload: { document: new Readability(document.cloneNode(true)).parse() } };
})();
