/*
 * Holds a fixed table that pairs each game species name with one of four category keys, plus a
 * linear search that maps a species name back to its category.
 */
package guide.puff.mobile.shared.markers

/**
 * List order only matters for lookup: find returns the first match, so a repeated species name
 * would resolve to its earliest entry's category.
 */
val GAME_SPECIES_OPTIONS: List<GameSpeciesOption> = listOf(
    GameSpeciesOption("Утка", "feathered"),
    GameSpeciesOption("Гусь", "feathered"),
    GameSpeciesOption("Вальдшнеп", "feathered"),
    GameSpeciesOption("Тетерев", "feathered"),
    GameSpeciesOption("Глухарь", "feathered"),
    GameSpeciesOption("Рябчик", "feathered"),
    GameSpeciesOption("Куропатка", "feathered"),
    GameSpeciesOption("Заяц", "fur"),
    GameSpeciesOption("Лисица", "fur"),
    GameSpeciesOption("Куница", "fur"),
    GameSpeciesOption("Бобр", "fur"),
    GameSpeciesOption("Ондатра", "fur"),
    GameSpeciesOption("Белка", "fur"),
    GameSpeciesOption("Енотовидная собака", "fur"),
    GameSpeciesOption("Кабан", "ungulate"),
    GameSpeciesOption("Лось", "ungulate"),
    GameSpeciesOption("Косуля", "ungulate"),
    GameSpeciesOption("Благородный олень", "ungulate"),
    GameSpeciesOption("Сайгак", "ungulate"),
    GameSpeciesOption("Медведь", "big_game"),
    GameSpeciesOption("Волк", "big_game")
)

/**
 * Matching uses exact, case-sensitive string equality, so an unknown, empty or differently cased
 * name yields null; for example, "Волк" yields "big_game".
 */
fun findGameCategory(species: String): String? =
    GAME_SPECIES_OPTIONS.find { it.species == species }?.category
