package sedi.android.net.transfer_object;

/**
 * Result of submitting an auction offer; DuplicateOffer is kept apart from Error.
 */
public enum AuctionOfferResult {
    /// <summary>
    /// Ставка принята и существует на сервере
    /// </summary>
    Accepted,

    /// <summary>
    /// Ставка принята и является лучшей
    /// </summary>
    AcceptedAsTheBest,

    /// <summary>
    /// Произошла ошибка
    /// </summary>
    Error,

    /// <summary>
    /// Повторное предложение
    /// </summary>
    DuplicateOffer
}
