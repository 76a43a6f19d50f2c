/*
 * Plain stand-in for the AppNext ad SDK's banner sizes, which is not rebuilt (no registry here
 * serves it).
 */
package com.appnext.banners;

public enum BannerSize {
    BANNER
}
