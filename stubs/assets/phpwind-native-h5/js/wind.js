/* Stand-in for the phpwind H5 front-end (the maker's, not in this project): the bridge a page uses.
   A call goes to the app through prompt(JSON); the app answers {"success":..,"result":..}. */
var wind = {
    call: function (func, args) {
        var r = prompt(JSON.stringify({app: "PHPWIND", object: "wind", func: func, args: args || []}));
        try { r = JSON.parse(r); } catch (e) { return null; }
        return r && r.success ? r.result : null;
    },
    setFont: function (custom) {
        document.body.style.fontFamily = custom ? "fzxh" : "";
    }
};
