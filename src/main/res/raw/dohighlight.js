// Highlights saved selections in an e-book page.
// doHighlight(node, className, regex): wraps every match of regex in the text below node in a
// <span class="className">, skipping text that is already highlighted and script/style content.
function doHighlight(node, className, regex) {
    if (!node || !regex) {
        return;
    }
    if (node.nodeType === 3) {
        var text = node.nodeValue;
        regex.lastIndex = 0;
        var match, last = 0, found = false;
        var frag = document.createDocumentFragment();
        while ((match = regex.exec(text)) !== null) {
            if (match[0].length === 0) {
                regex.lastIndex++;
                continue;
            }
            found = true;
            frag.appendChild(document.createTextNode(text.substring(last, match.index)));
            var span = document.createElement('span');
            span.className = className;
            span.appendChild(document.createTextNode(match[0]));
            frag.appendChild(span);
            last = match.index + match[0].length;
            if (!regex.global) {
                break;
            }
        }
        if (found) {
            frag.appendChild(document.createTextNode(text.substring(last)));
            node.parentNode.replaceChild(frag, node);
        }
        return;
    }
    if (node.nodeType === 1 && !/^(script|style|textarea)$/i.test(node.nodeName)
            && !(node.className === className)) {
        var children = Array.prototype.slice.call(node.childNodes);
        for (var i = 0; i < children.length; i++) {
            doHighlight(children[i], className, regex);
        }
    }
}

// removeHighlight(node, className): puts the text of every highlight span below node back in place.
function removeHighlight(node, className) {
    var spans = (node || document.body).getElementsByClassName(className || 'highlight');
    while (spans.length > 0) {
        var span = spans[0];
        span.parentNode.replaceChild(document.createTextNode(span.textContent), span);
    }
    (node || document.body).normalize();
}
