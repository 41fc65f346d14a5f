/*
 * Supplies the user-facing text for the UI in Russian or English, with the language fixed by the
 * AppLanguage given to the constructor. Every label property and every issue message goes through
 * text, so the language choice is made in one place. The properties cover short labels, and issue
 * turns each EntryIssue case into a full sentence of guidance for the user.
 */
package dev.evtarix.nativeapp.ui

import dev.evtarix.nativeapp.entry.AppLanguage
import dev.evtarix.nativeapp.entry.EntryIssue

/**
 * The language is a val, so one instance always answers in the same language; a language change
 * needs a new AppCopy.
 */
class AppCopy(private val language: AppLanguage) {
    /**
     * Picks the Russian argument only when language equals AppLanguage.Ru; any other AppLanguage
     * value falls back to English. For example, text("Назад", "Back") gives "Back" for every
     * non-Ru language.
     */
    fun text(ru: String, en: String) = if (language == AppLanguage.Ru) ru else en

    /**
     * Each property uses a custom getter rather than a stored value, so text runs on every read;
     * the result is the same each time because language cannot change.
     */
    val previewNotice: String
        get() = text(
            "Тестовая версия · ожидает подключения сервера",
            "Test version · awaiting server connection",
        )

    val back: String
        get() = text("Назад", "Back")

    val email: String
        get() = text("Электронная почта", "Email address")

    val password: String
        get() = text("Пароль", "Password")

    val signIn: String
        get() = text("Войти", "Sign in")

    /**
     * The label reads as an acknowledgement ("Got it") rather than a literal "close", so it fits a
     * dismiss button on a notice.
     */
    val close: String
        get() = text("Понятно", "Got it")

    /**
     * The when is used as the return value and has no else branch, so a new EntryIssue case will
     * not compile until it gets a branch here.
     */
    fun issue(issue: EntryIssue): String =
        when (issue) {
            // Tells the user they can still preview the interface, which matches the tone of
            // previewNotice.
            EntryIssue.ServerUpdate -> text(
                "Этот сервер пока не поддерживает вход из Android. Ждём обновления Evtarix. Можно посмотреть интерфейс и повторить проверку позже.",
                "This server does not support Android sign-in yet. A Evtarix update is needed. You can preview the interface and check again later.",
            )
            EntryIssue.InvalidEmail -> text(
                "Проверьте адрес почты, например name@example.com.",
                "Check your email address, for example name@example.com.",
            )
            EntryIssue.MissingPassword -> text(
                "Введите пароль от аккаунта Evtarix.",
                "Enter your Evtarix account password.",
            )
            EntryIssue.EmailUnavailable -> text(
                "Письмо сейчас не удалось отправить. Попробуй позже или используй пароль.",
                "The email could not be sent right now. Try later or use your password.",
            )
            EntryIssue.ExistingAccount -> text(
                "Эта почта пока не связана с аккаунтом Evtarix. Используй почту, уже привязанную к твоему аккаунту.",
                "This email is not linked to a Evtarix account. Use an email already linked to your account.",
            )
            // States plainly that the email and password were not sent, so the user knows nothing
            // left the device.
            EntryIssue.ServiceNotConnected -> text(
                "Клиент входа подготовлен, но сервер для этой сборки ещё не подключён. Почта и пароль никуда не отправлены.",
                "The sign-in client is prepared, but this build is not connected to a server yet. Your email and password have not been sent anywhere.",
            )
            EntryIssue.TelegramNotConnected -> text(
                "Вход через Telegram появится после подключения сервиса авторизации. Сейчас приложение не открывает Telegram и не создаёт аккаунт.",
                "Telegram sign-in will be available when the authentication service is connected. This version does not open Telegram or create an account.",
            )
            EntryIssue.Network -> text(
                "Не удалось связаться с сервером. Проверь соединение и повтори попытку.",
                "Could not reach the server. Check your connection and try again.",
            )
            EntryIssue.Tls -> text(
                "Не удалось подтвердить защищённое соединение с Evtarix. Попробуй позже.",
                "Could not verify the secure connection to Evtarix. Try again later.",
            )
            // Unlike Network or Tls, this case means the server answered but the reply could not
            // be read. The message also tells the user that a pending entry was kept.
            EntryIssue.Protocol -> text(
                "Ответ сервера не удалось прочитать. Повтори проверку. Отправляемую запись мы сохранили, если она была в процессе.",
                "Could not read the server response. Retry the check. Any pending entry has been retained.",
            )
            EntryIssue.InvalidCredentials -> text(
                "Почта или пароль не подошли. Проверь их или войди по коду.",
                "Email or password did not match. Check them or use an email code.",
            )
            // The eight-digit length appears only in this wording; this class does not check any
            // code.
            EntryIssue.InvalidCode -> text(
                "Нужен действующий код из восьми цифр. Проверь последнее письмо.",
                "Enter a valid eight-digit code from the latest email.",
            )
            EntryIssue.CodeExpired -> text(
                "Срок кода истёк. Запроси новое письмо.",
                "The code has expired. Request a new email.",
            )
            // Refers to a pause shown below the message; this class does not produce that
            // countdown.
            EntryIssue.RateLimited -> text(
                "Слишком много попыток. Дождись окончания паузы ниже.",
                "Too many attempts. Wait for the pause shown below.",
            )
            EntryIssue.SessionExpired -> text(
                "Сессия завершена. Войди снова, чтобы открыть дневник.",
                "Your session has ended. Sign in again to open your diary.",
            )
            EntryIssue.Storage -> text(
                "Не удалось безопасно сохранить или очистить сессию на телефоне. Повтори проверку или выход.",
                "Could not securely save or clear the session on this phone. Retry the check or sign-out.",
            )
            EntryIssue.Unavailable -> text(
                "Сервис сейчас недоступен. Повтори попытку позже.",
                "The service is unavailable right now. Try again later.",
            )
            // The portion, macro and energy limits appear only as text here. If the checks that
            // raise InvalidMeal change, this wording has to be changed to match.
            EntryIssue.InvalidMeal -> text(
                "Проверь название, время и числа: порция до 5000 г, БЖУ от 0 до 100 г, калорийность от 0 до 1000 на 100 г продукта.",
                "Check the name, time and numbers: portion up to 5000 g, macros 0–100 g, energy 0–1000 kcal per 100 g of food.",
            )
            // This case means the outcome is unknown, not failed. The text steers the user to a
            // check action instead of sending the entry again.
            EntryIssue.SaveUncertain -> text(
                "Ответ на отправку не получен. Запись могла сохраниться. Проверь результат кнопкой ниже — повторной записи не будет.",
                "No receipt was received. The entry may have been saved. Check the result below; the same request will not create a duplicate.",
            )
            // Separate from Conflict: here the diary was reloaded and the user's input kept, while
            // Conflict asks the user to refresh for themselves.
            EntryIssue.RevisionConflict -> text(
                "Дневник изменился на другом устройстве. Мы загрузили его заново и сохранили твой ввод. Проверь обновлённый день перед сохранением.",
                "Your diary changed on another device. We reloaded it and kept your input. Review the updated day before saving.",
            )
            EntryIssue.Conflict -> text(
                "Сервер отклонил эту операцию. Новая запись автоматически не создаётся. Обнови дневник и проверь результат.",
                "The server rejected this operation. No new entry will be created automatically. Refresh the diary and check the result.",
            )
            EntryIssue.Saved -> text(
                "Запись сохранена в общем дневнике.",
                "Entry saved to your shared diary.",
            )
            // Sign-out on the phone succeeded here, but the text warns that the server-side
            // session may still be active.
            EntryIssue.SignedOutOffline -> text(
                "На этом телефоне выполнен выход. Отзыв сессии на сервере не подтверждён. При необходимости заверши все сессии из другого устройства.",
                "Signed out on this phone. Server revocation is unconfirmed. If needed, end all sessions from another device.",
            )
            EntryIssue.Interrupted -> text(
                "Проверка прервана при сворачивании приложения. Повтори действие.",
                "The check was interrupted while the app was in the background. Try again.",
            )
        }
}
