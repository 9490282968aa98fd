package sedi.android.net.transfer_object;

/**
 * Статусы заказа
 * 
 */
public enum OrderStatus {
    /**
     * Новый
     */
    New,
    /**
     * В поиске
     */
    Search,
    /**
     * Ожидание исполнения
     */
    WaitExecute,
    /**
     * Ожидание подачи такси
     */
    WaitTaxi,
    /**
     * Машина в пути
     */
    InWay,
    /**
     * Машина приехала
     */
    NearCustomer,
    /**
     * Исполняется
     */
    Execute,
    /**
     * Выполнен
     */
    DoneOk,
    /**
     * Невыполнен
     */
    DoneFail,
    /**
     * Отменяется
     */
    TryCancel,
    /**
     * Отменен
     */
    Cancelled,
    /**
     * Выполнен без машины
     */
    DoneNoDriver,
    /**
     * Выполнен без клиента
     */
    DoneNoClient,
    /**
     * Неизвестно
     */
    Unknown,
    /**
     * Требуется вмешательство диспатчера
     */
    NeedsDispatcherIntervention,
    /**
     * В режиме редактирования
     */
    InEditMode,
    /**
     * Ищется в других группах
     */
    SearchInOtherGroups,
    /**
     * Исполнитель не найден
     */
    ExecutorNotFound,
    /**
     * На бирже
     */
    SearchOnExchange,
    /**
     * Аукцион
     */
    Auction,
    /**
     * На бирже RBTaxi
     */
    SearchOnRBTaxiExchange,
    /**
     * Исполнитель на RBT не найден
     */
    ExecutorNotFoundOnRbt,
    /**
     * Водитель ожидает клиента
     */
    DriverWaitCustomer,
    /**
     * Ожидает подтверждения завершения
     */
    WaitComplete,
    /**
     * Отклонен во внешней системе
     */
    FromExternalSystemIsRefused,
    /**
     * Выполнен во внешней системе
     */
    CompletedInExternalSystem,
    /**
     * Ожидает решения диспетчера о регистрации заказа
     */
    WaitRegistrationConfirmation,

    /***
     * Выгребание звонка
     */
    RingOut,
    /***
     * Выгребание звонка не удалось
     */
    FailureWhenCalling,

    /*
     Ожидание подтверждения выезда от водителя
      */
	WaitConfirmInWayFromDriver,

    /**
     * Заказчик уведомлен об ожидании водителя
     */
    CustomerNotifiedAboutDriverWait,

    /**
     * Ожидание подтверждения оплаты
     */
    OrderVerifiedAndReadyToPay,

    /**
     * Заказ оплачен
     */
    OrderHasBeenPaid
}
