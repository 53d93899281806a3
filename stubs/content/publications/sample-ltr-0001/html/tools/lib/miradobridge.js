// The bundle's own copy of the bridge. HtmlBundleActivity replaces it with the app's
// assets/miradobridge.js before it loads a page of this bundle.
