package com.example.breton.publicationxmlparser.config

const val AUTO_DELETE_OPTIONS = "auto_delete_options"
const val AUTO_DOWNLOAD_ENABLED = "auto_download_enable"

const val MARKUP_FADE_DELAY = "markup_fade_delay"
const val WATERMARK_ALPHA = "watermark_alpha_percent"

const val HTML_MARKUP_IMAGE = "html_markup_image"
const val VIDEO_MARKUP_IMAGE = "video_markup_image"
const val AUDIO_MARKUP_IMAGE = "audio_markup_image"
const val EMAIL_MARKUP_IMAGE = "email_markup_image"
const val SLIDESHOW_MARKUP_IMAGE = "slideshow_markup_image"
const val GOTO_MARKUP_IMAGE = "goto_markup_image"
const val ON_DEMAND_MARKUP_IMAGE = "on_demand_markup_image"
const val EMAIL_COLOR = "email_color"
const val LINK_COLOR = "link_color"
const val HTML_COLOR = "html_color"
const val SLIDESHOW_COLOR = "slideshow_color"
const val GOTO_COLOR = "goto_color"

const val HIGHLIGHT_MARKUP = "highlightMarkup"
const val ENABLE_SECTION_SIDEBAR = "enableSectionSidebar"
const val IS_USING_PAGE_SIZE_MATCHING = "should_use_page_size_matching"

const val IS_USING_AUDIO_RECORDING = "is_using_audio_recording"
const val IS_USING_ANNOTATIONS = "is_using_annotations"
const val IS_USING_ANNOTATION_SHARING = "is_using_annotation_sharing"

const val ESM_ENABLED = "esmEnabled"
const val IS_USING_ESM2 = "esm2"
const val IS_USING_TLS = "mps_tls"
const val CONTENT_SERVER_DOWNLOAD_TEST = "content_server_download_test"

const val DIAGNOSTIC_EMAIL_LIST = "diagnostic_email_list"
const val ENABLE_PRINTING = "enable_printing"

const val APP_STORE_LOOKBACK = "app_store_lookback"
const val APP_STORE_TYPE = "app_store_type"
const val PRINT_SUB_LOOKBACK = "print_sub_lookback"
const val PRINT_SUB_TYPE = "print_sub_type"
const val MINIMUM_VERSION_ALLOWED = "minimum_version_allowed"
const val MINIMUM_VERSION_MESSAGE = "min_version_message"
const val TOKEN_REGISTRATION_URL = "token_registration_url"
const val PERIODICAL_PROPERTIES = "periodical_properties"
const val SHOW_ALL_PUBS = "show_all_pubs"
const val PUB_SERVER_TYPE = "PubServerType"
const val MAIN_BRANDABLE_COLOR = "main_brandable_color"
const val ENABLE_APP_RATINGS = "enable_app_ratings"

const val APP_START_VIDEO_MIN_PLAY = "app_start_video_min_play"
const val APP_START_VIDEO_ENABLE = "app_start_video_enable"
const val PUB_START_VIDEO_MIN_PLAY = "pub_start_video_min_play"
const val PUB_START_VIDEO_ENABLE = "pub_start_video_enable"
const val AUDIO_PLAYS_CONTINUOUSLY = "audio_plays_continuously"

const val HAS_MUSIC_PLAYER = "has_music_player"

const val WATERMARK_URL = "watermark_url"
const val LOCALIZABLE_BUNDLE_URL = "localizable_bundle_url"
const val HELP_PAGE_ZIP = "help_page_zip"
const val HELP_PAGE_ZIP_US = "help_page_zip_us"
const val HELP_PAGE_ZIP_DE = "help_page_zip_de"
const val STOREFRONT_AD_URL = "storefront_ad_url"

const val PORTAL_URL = "portal_url"

const val TAG = "[AppPropsManager]"
