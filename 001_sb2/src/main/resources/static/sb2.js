// Requests to the JSON actions: the CSRF token goes in the header that the page names.
function sb2Headers() {
    var headers = {'Accept': 'application/json', 'Content-Type': 'application/json'};
    headers[document.querySelector('meta[name=_csrf_header]').content] = document.querySelector('meta[name=_csrf]').content;
    return headers;
}

function sb2Get(url) {
    return fetch(url, {headers: {'Accept': 'application/json'}}).then(function (r) { return r.json(); });
}

// Posts the body as JSON; an answer with status "error" is shown to the user.
function sb2Post(url, body) {
    return fetch(url, {method: 'POST', headers: sb2Headers(), body: JSON.stringify(body)})
        .then(function (r) { return r.json(); })
        .then(function (answer) {
            if (answer.status === 'error') alert(answer.message || JSON.stringify(answer.errors));
            return answer;
        });
}

// A value as HTML text, also within an attribute's double quotes, for rows built as strings; null gives an empty text.
function text(v) { var d = document.createElement('div'); d.textContent = v == null ? '' : v; return d.innerHTML.replace(/"/g, '&quot;'); }

// Which rows of a Spring Data page are listed, in #pageInfo, and the #prev and #next buttons.
function sb2ShowPage(page, offset) {
    document.getElementById('pageInfo').textContent = (page.totalElements ? offset + 1 : 0) + '–' + (offset + page.numberOfElements) + ' из ' + page.totalElements;
    document.getElementById('prev').disabled = page.first;
    document.getElementById('next').disabled = page.last;
}
