/**
 * Stand-in for the maker's unpublished base library ln.base_data: only what ln.imdb calls. It also holds
 * ln.base_encode and ln.base_locale, because Data, DataType and Encodings refer to each other.
 */
module ln.base_data {
    exports ln.base_data;
    exports ln.base_data.exception;
    exports ln.base_data.i18n;
    exports ln.base_data.locale;
    exports ln.base_data.num;
    exports ln.base_data.other;
    exports ln.base_data.text;
    exports ln.base_data.time;
    exports ln.base_data.time.period;
    exports ln.base_data.time.point;
    exports ln.base_data.uri;
    exports ln.base_encode;
    exports ln.base_locale;
}
