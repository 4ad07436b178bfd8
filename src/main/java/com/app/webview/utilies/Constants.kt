/*
 * Declares a single top-level string constant holding a base web address.
 */
package com.app.webview.utilies

/**
 * As a const val, this value is inlined wherever it is used.
 */
const val mUrl="https://app-portal.example/"
