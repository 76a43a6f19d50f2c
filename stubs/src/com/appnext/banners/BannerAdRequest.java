/*
 * Plain stand-in for the AppNext ad SDK's banner request, which is not rebuilt (no registry here
 * serves it): it carries nothing.
 */
package com.appnext.banners;

public class BannerAdRequest {
}
