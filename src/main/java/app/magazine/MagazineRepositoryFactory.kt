/*
 * Builds a MagazineRepository around the FlapService it is given.
 */
package app.magazine

import almevex.FlapService

class MagazineRepositoryFactory {
    fun create(flapService: FlapService): MagazineRepository {
        return MagazineRepository(flapService)
    }
}
