package flipboard.widget

/**
 * The home-screen widget receiver the manifest registers (res/xml/feed_widget_info.xml); all the
 * widget's behaviour is in [FeedWidgetProvider].
 */
class FlipboardWidgetProvider : FeedWidgetProvider()
