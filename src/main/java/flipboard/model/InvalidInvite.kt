package flipboard.model

/** The one invite that stands for a refused invite (compared by identity); its failure message is set when one arrives. */
val invalidInvite = Invite()
