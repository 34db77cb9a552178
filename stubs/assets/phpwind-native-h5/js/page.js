/* Stand-in for the phpwind H5 front-end (the maker's, not in this project): the functions the native code
   calls on a page. A page renders what it was given; its data requests answer through the bridge. */
var page = {
    index: null,
    args: [],
    render: function (text) {
        var p = document.createElement("p");
        p.textContent = text;
        document.body.appendChild(p);
    }
};
function init() {
    page.args = Array.prototype.slice.call(arguments);
    page.render(document.title + " " + page.args.join(" "));
}
function loadData(index) {
    page.index = index;
    if (index === undefined)
        wind.call("loadDataCallback", ["{}", "0"]);
    else
        wind.call("loadDataCallback", [String(index), "0"]);
}
function show() {
    page.render(document.title);
}
function reload() {
    init.apply(null, arguments);
}
function addReplyToH5(uid, nick, avatar, time, content, pictures) {
    page.render(nick + " " + time + ": " + content);
}
var Service = {
    collectThread: function (collect, fid, tid) {
        wind.call("setCollect", [collect ? "1" : "0"]);
    }
};
