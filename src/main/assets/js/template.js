// The page's own script. Template.formHasChanged() is true when any field's value differs from
// what the page showed when it loaded.
var Template = {
    loaded: null,
    formHasChanged: function () {
        return $('form').serialize() !== Template.loaded;
    }
};
$(function () {
    Template.loaded = $('form').serialize();
});
