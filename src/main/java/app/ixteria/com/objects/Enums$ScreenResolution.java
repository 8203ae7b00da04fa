package app.ixteria.com.objects;

/**
 * Display resolution presets; Custom covers anything else.
 */
public enum Enums$ScreenResolution
{
    Custom, HD, FullHD, QuadHD
}
