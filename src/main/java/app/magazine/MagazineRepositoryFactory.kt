package app.magazine

import flap.FlapService

class MagazineRepositoryFactory {
    /**
     * Each call builds a new repository with its own empty id list.
     */
    fun create(flapService: FlapService): MagazineRepository {
        return MagazineRepository(flapService)
    }
}
