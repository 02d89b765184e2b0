/* Find in page (TabWindowManager.doInPageSearch): sent as one javascript: URL, ahead of the calls
   that use it, so it is written without line comments and with every statement ended. */
Array.prototype.forEach.call(document.querySelectorAll(".MyApp_Highlight"), function (mark) {
    var parent = mark.parentNode;
    parent.replaceChild(mark.firstChild, mark);
    parent.normalize();
});
var MyApp_SearchResultCount = 0;
function MyApp_HighlightAllOccurencesOfString(word, color) {
    if (!word || !document.body) {
        return;
    }
    var lower = word.toLowerCase();
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var texts = [];
    while (walker.nextNode()) {
        texts.push(walker.currentNode);
    }
    texts.forEach(function (text) {
        var tag = text.parentNode.nodeName;
        if (tag == "SCRIPT" || tag == "STYLE") {
            return;
        }
        var at;
        while ((at = text.nodeValue.toLowerCase().indexOf(lower)) >= 0) {
            var hit = text.splitText(at);
            text = hit.splitText(word.length);
            var mark = document.createElement("span");
            mark.className = "MyApp_Highlight";
            mark.style.backgroundColor = color;
            hit.parentNode.replaceChild(mark, hit);
            mark.appendChild(hit);
            MyApp_SearchResultCount++;
        }
    });
}
function MyApp_ScrollToHighlightTop() {
    var first = document.querySelector(".MyApp_Highlight");
    if (first) {
        first.scrollIntoView();
    }
}
