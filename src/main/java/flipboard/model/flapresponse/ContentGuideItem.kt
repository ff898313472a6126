package flipboard.model.flapresponse

/** One entry of a [ContentGuideGroup]. */
class ContentGuideItem
