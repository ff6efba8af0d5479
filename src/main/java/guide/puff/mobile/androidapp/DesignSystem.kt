package guide.puff.mobile.androidapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButtonColors
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reusable Puff UI primitives. Every color, size and shape is routed through the Puff tokens.
 * Individual screens compose these instead of restyling the stock Material 3 widgets.
 */

/** Visual variant of the Puff button. */
enum class PuffButtonVariant {
    /** Filled Accent with Paper-100 ink. */
    Primary,

    /** Transparent with a strong neutral border. Secondary actions. */
    Secondary,

    /** Filled Danger with Paper-100 ink. Destructive-confirm buttons. */
    Danger,

    /** Transparent with a Danger border and Danger ink. Destructive-entry buttons. */
    DangerOutline,

    /** Transparent with no border and secondary ink. Inline / utility actions. */
    Ghost,
}

/** Size of the Puff button. */
enum class PuffButtonSize { Small, Medium }

/** Puff button — uppercase single-line label, small theme corners, one of the five variants. */
@Composable
fun PuffButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: PuffButtonVariant = PuffButtonVariant.Primary,
    size: PuffButtonSize = PuffButtonSize.Medium,
    enabled: Boolean = true,
    iconRes: Int? = null,
) {
    // Subtle press feedback: a brief scale-down the moment the button is held.
    val interactionSource = remember { MutableInteractionSource() }
    // The same interactionSource is handed to OutlinedButton below, so this state follows that
    // button's own presses. A separate source would never report a press, and the button would
    // never scale.
    val isPressed by interactionSource.collectIsPressedAsState()
    // The scale is applied through modifier.scale, a draw-time transform, so layout size is
    // unchanged and neighbours do not shift. A 100dp-wide button draws at 97dp while held.
    val pressScale = if (isPressed) 0.97f else 1f

    // Content / container / border for each variant, all from the palette.
    val (container, content, border) =
        when (variant) {
            // The border matches the fill, so the 1dp stroke is invisible. Filled variants still
            // reserve the same stroke width as outlined ones, which keeps every variant the same
            // outer size.
            PuffButtonVariant.Primary -> Triple(PuffColors.accent, PuffColors.paper100, PuffColors.accent)
            PuffButtonVariant.Secondary ->
                Triple(Color.Transparent, PuffColors.textPrimary, PuffColors.borderStrong)
            PuffButtonVariant.Danger -> Triple(PuffColors.danger, PuffColors.paper100, PuffColors.danger)
            PuffButtonVariant.DangerOutline ->
                Triple(Color.Transparent, PuffColors.danger, PuffColors.danger)
            // A transparent border still takes its 1dp, so Ghost lines up with Secondary at the
            // same size.
            PuffButtonVariant.Ghost -> Triple(Color.Transparent, PuffColors.textSecondary, Color.Transparent)
        }

    val contentPadding: PaddingValues =
        when (size) {
            // Small uses 14×6dp padding and Medium uses 20×10dp. The label font is 14sp in both,
            // so only the padding sets the size difference.
            PuffButtonSize.Small -> PaddingValues(horizontal = 14.dp, vertical = 6.dp)
            PuffButtonSize.Medium -> PaddingValues(horizontal = 20.dp, vertical = 10.dp)
        }

    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors =
            ButtonDefaults.outlinedButtonColors(
                containerColor = container,
                contentColor = content,
                disabledContainerColor = container.copy(alpha = container.alpha * 0.45f),
                disabledContentColor = content.copy(alpha = 0.45f),
            ),
        border = BorderStroke(1.dp, if (enabled) border else border.copy(alpha = border.alpha * 0.45f)),
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        modifier = modifier.scale(pressScale),
    ) {
        // The icon has no contentDescription because the label beside it carries the meaning. A
        // 16dp icon plus an 8dp gap adds 24dp of width.
        if (iconRes != null) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(8.dp))
        }

        // The label is 14sp on Small as well, so Small's labelLarge is bumped to 14sp.
        Text(
            text = text.uppercase(),
            style =
                when (size) {
                    PuffButtonSize.Small ->
                        MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp)
                    PuffButtonSize.Medium ->
                        MaterialTheme.typography.labelLarge
                },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Icon button driven by a vector drawable; the tint is dimmed when disabled. */
@Composable
fun PuffIconButton(
    iconRes: Int,
    contentDescription: String,
    modifier: Modifier = Modifier,
    tint: Color = PuffColors.textSecondary,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // An explicit Icon tint overrides the content colour that IconButton lowers when disabled, so
    // the 0.45 dim is applied to the tint here. It matches PuffButton's disabled alpha.
    IconButton(onClick = onClick, enabled = enabled, modifier = modifier) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            tint = if (enabled) tint else tint.copy(alpha = 0.45f),
        )
    }
}

/** Small uppercase section / field label drawn in tertiary ink. */
@Composable
fun FieldLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Kotlin's uppercase() does not depend on the device locale, so a label uppercases the same
    // way on every device.
    Text(
        text = text.uppercase(),
        style = MaterialTheme.typography.labelMedium,
        color = PuffColors.textTertiary,
        modifier = modifier,
    )
}

/** Screen title — a single-line uppercase heading in primary ink. */
@Composable
fun ScreenTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text.uppercase(),
        style = MaterialTheme.typography.titleLarge,
        color = PuffColors.textPrimary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
    )
}

/** Inline section title — uppercase, primary ink. */
@Composable
fun SectionTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text.uppercase(),
        style = MaterialTheme.typography.titleSmall,
        color = PuffColors.textPrimary,
        modifier = modifier,
    )
}

/**
 * Puff text field — neutral while empty/focused, a danger border plus inline message when [error].
 * Pass [label] (rendered via [FieldLabel]) and optional helper [placeholder].
 */
@Composable
fun PuffTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    error: String? = null,
    isError: Boolean = error != null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    monospace: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    trailingIcon: (@Composable () -> Unit)? = null,
    fieldModifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // spacedBy adds gaps only between children, so a missing label leaves no 6dp gap above the
        // field.
        if (label != null) FieldLabel(label)

        val style =
            if (monospace) {
                // The mono style is taken at 15sp rather than bodyLarge's size. Only monospace
                // fields use it.
                monoTextStyle.copy(fontSize = 15.sp)
            } else {
                MaterialTheme.typography.bodyLarge
            }

        // fillMaxWidth comes before fieldModifier, so the field spans the column unless
        // fieldModifier constrains it further. The outer modifier applies to the Column, not to
        // the field.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            readOnly = readOnly,
            singleLine = singleLine,
            minLines = minLines,
            isError = isError,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            textStyle = style,
            placeholder = placeholder?.let { { Text(it, color = PuffColors.textTertiary) } },
            trailingIcon = trailingIcon,
            shape = MaterialTheme.shapes.small,
            modifier = Modifier.fillMaxWidth().then(fieldModifier),
            colors =
                OutlinedTextFieldDefaults.colors(
                    disabledTextColor = PuffColors.textSecondary,
                    focusedContainerColor = PuffColors.surfaceRaised,
                    unfocusedContainerColor = PuffColors.surfaceRaised,
                    disabledContainerColor = PuffColors.surfaceRaised,
                    errorContainerColor = PuffColors.surfaceRaised,
                    cursorColor = PuffColors.accent,
                    focusedBorderColor = PuffColors.accent,
                    unfocusedBorderColor = PuffColors.borderSubtle,
                    disabledBorderColor = PuffColors.borderSubtle,
                    errorBorderColor = PuffColors.danger,
                ),
        )

        // The message renders only when error is non-null. Passing isError = true alone turns the
        // border to danger without any text.
        if (error != null) {
            Text(
                text = error,
                style = MaterialTheme.typography.bodySmall,
                color = PuffColors.danger,
            )
        }
    }
}

/** Tone of a [PuffBadge]. */
enum class BadgeTone { Neutral, Accent, Success, Danger, Warning }

/** Status badge / pill — uppercase label on a faint tone tint. */
@Composable
fun PuffBadge(
    text: String,
    tone: BadgeTone = BadgeTone.Neutral,
    modifier: Modifier = Modifier,
) {
    // Success, Danger and Warning tint the badge with their own signal colour at 18% alpha over
    // that colour as ink. Neutral and Accent use dedicated tokens instead.
    val (tint, ink) =
        when (tone) {
            BadgeTone.Neutral -> PuffColors.olive700 to PuffColors.textPrimary
            BadgeTone.Accent -> PuffColors.accentSoft to PuffColors.accent
            BadgeTone.Success -> PuffColors.success.copy(alpha = 0.18f) to PuffColors.success
            BadgeTone.Danger -> PuffColors.danger.copy(alpha = 0.18f) to PuffColors.danger
            BadgeTone.Warning -> PuffColors.warning.copy(alpha = 0.18f) to PuffColors.warning
        }

    // Background comes before padding, so the tint fills the padded area. RoundedCornerShape(50)
    // means 50% of the height, which gives full pill ends at any text size.
    Text(
        text = text.uppercase(),
        style = MaterialTheme.typography.labelMedium,
        color = ink,
        modifier =
            modifier
                .background(tint, RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 2.dp),
    )
}

/**
 * Inline banner for a non-blocking message — a raised [Surface] with a 3dp tone stripe on the left
 * and an optional close button.
 */
@Composable
fun PuffToast(
    message: String,
    modifier: Modifier = Modifier,
    tone: BadgeTone = BadgeTone.Danger,
    onDismiss: (() -> Unit)? = null,
) {
    // The accent stripe takes the matching signal colour (Danger by default; override the tone
    // for info/success/warning states).
    val accent =
        when (tone) {
            // Neutral and Accent both map to info. This when is exhaustive, so a new BadgeTone
            // must be handled here and in PuffBadge before it compiles.
            BadgeTone.Danger -> PuffColors.danger
            BadgeTone.Success -> PuffColors.success
            BadgeTone.Warning -> PuffColors.warning
            BadgeTone.Neutral, BadgeTone.Accent -> PuffColors.info
        }

    Surface(
        shape = MaterialTheme.shapes.medium,
        color = PuffColors.surfaceRaised,
        border = BorderStroke(1.dp, PuffColors.borderSubtle),
        shadowElevation = 4.dp,
        modifier = modifier,
    ) {
        // IntrinsicSize.Min fixes the Row at its children's minimum intrinsic height, so the
        // stripe's fillMaxHeight matches the text block. Without it the stripe would take the
        // incoming maximum height.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.height(IntrinsicSize.Min),
        ) {
            // The tone stripe: a full-height bar of the signal colour on the left.
            Box(
                modifier =
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(accent),
            )
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = PuffColors.textSecondary,
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
            )
            // With no onDismiss there is no close button, and the weighted text takes the full
            // remaining width.
            if (onDismiss != null) {
                PuffIconButton(
                    iconRes = R.drawable.ic_x,
                    contentDescription = "Закрыть",
                    onClick = onDismiss,
                    tint = PuffColors.textTertiary,
                )
            }
        }
    }
}

/**
 * Puff surface card — Surface Card fill + subtle border, medium theme corners. With [onClick] the
 * card is a clickable surface.
 */
@Composable
fun PuffCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val shape = MaterialTheme.shapes.medium
    val border = BorderStroke(1.dp, PuffColors.borderSubtle)
    // Surface has separate clickable and non-clickable overloads. A no-op onClick would still make
    // the card clickable, which is why null selects the plain one.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            shape = shape,
            color = PuffColors.surfaceCard,
            border = border,
            modifier = modifier,
            content = content,
        )
    } else {
        Surface(
            shape = shape,
            color = PuffColors.surfaceCard,
            border = border,
            modifier = modifier,
            content = content,
        )
    }
}

/**
 * Puff-skinned [AlertDialog]: Surface Card fill + 1dp Border Default outline. The optional
 * [onClose] adds a × button at the end of the title row.
 */
@Composable
fun PuffAlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) {
    val shape = MaterialTheme.shapes.large
    // The same shape goes to the dialog and to the border modifier, so the outline follows the
    // rounded corners. If they differed, the outline corners would not match.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title.uppercase(),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                if (onClose != null) {
                    PuffIconButton(
                        iconRes = R.drawable.ic_x,
                        contentDescription = "Закрыть",
                        onClick = onClose,
                        tint = PuffColors.textTertiary,
                        // Shift the 48dp touch target towards the dialog's end edge.
                        modifier = Modifier.offset(x = 12.dp),
                    )
                }
            }
        },
        text = text,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        shape = shape,
        containerColor = PuffColors.surfaceCard,
        titleContentColor = PuffColors.textPrimary,
        textContentColor = PuffColors.textSecondary,
        modifier = modifier.border(1.dp, PuffColors.borderDefault, shape),
    )
}

/**
 * Puff top app bar — surface-raised header with a hairline divider beneath it.
 *
 * Renders a column — the bar row then a 1dp [HorizontalDivider] in border.subtle. Pass the result
 * to a `topBar` slot.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PuffTopBar(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable () -> Unit = {},
) {
    Column {
        // TopAppBar's actions slot has a RowScope receiver, and this parameter is a plain lambda,
        // so it is wrapped instead of passed directly.
        TopAppBar(
            title = title,
            navigationIcon = navigationIcon,
            actions = { actions() },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = PuffColors.surfaceRaised),
        )
        // The divider sits inside the same Column, so whatever topBar slot receives this also
        // measures the divider's height below the bar.
        HorizontalDivider(color = PuffColors.borderSubtle)
    }
}

/**
 * The string-title flavour of [PuffTopBar]: renders the title as a [ScreenTitle] and an optional
 * [onBack] as an ic_arrow_left [PuffIconButton] navigation icon.
 */
@Composable
fun PuffTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable () -> Unit = {},
) {
    // When onBack is null the navigation slot composes nothing, so no back icon or touch target
    // appears.
    PuffTopBar(
        title = { ScreenTitle(title) },
        navigationIcon = {
            if (onBack != null) {
                PuffIconButton(
                    iconRes = R.drawable.ic_arrow_left,
                    contentDescription = "Назад",
                    onClick = onBack,
                    tint = PuffColors.textPrimary,
                )
            }
        },
        actions = actions,
    )
}

/** One [DropdownMenuItem] row — body-large label with an optional 18dp leading vector icon. */
@Composable
fun PuffMenuItem(
    text: String,
    onClick: () -> Unit,
    iconRes: Int? = null,
    enabled: Boolean = true,
) {
    DropdownMenuItem(
        text = { Text(text, style = MaterialTheme.typography.bodyLarge) },
        onClick = onClick,
        leadingIcon =
            if (iconRes != null) {
                {
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                }
            } else {
                // Passing null instead of an empty lambda lets DropdownMenuItem drop the leading
                // slot, so the text is not indented.
                null
            },
        enabled = enabled,
    )
}

// --- Stock Material selection controls, wired to the Puff palette ----------------------
//
// Only the colours are remapped from the Material baseline to the Puff palette. They resolve
// colours at composition time so they must be called from a composable.

/** Radio colors: selected in the Puff Accent, unselected as a strong neutral. */
@Composable
fun puffRadioColors(): RadioButtonColors =
    RadioButtonDefaults.colors(
        selectedColor = PuffColors.accent,
        unselectedColor = PuffColors.borderStrong,
    )

/** Checkbox colors: a filled Accent box with Paper-100 tick when checked, strong-neutral outline otherwise. */
@Composable
fun puffCheckboxColors(): CheckboxColors =
    CheckboxDefaults.colors(
        checkedColor = PuffColors.accent,
        uncheckedColor = PuffColors.borderStrong,
        checkmarkColor = PuffColors.paper100,
    )

/**
 * The "ДЫМОК · ПРОВОДНИК" logo lockup: the 56dp logo image + the two-line wordmark
 * (primary ink over Tan).
 */
@Composable
fun LogoLockup(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Leave the vector asset's own colours.
        Image(
            painter = painterResource(R.drawable.ic_logo),
            contentDescription = null,
            modifier = Modifier.size(56.dp),
        )

        // The wordmark strings are already uppercase and are not passed through uppercase(). Any
        // edit to them must keep the capitals by hand.
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = "ДЫМОК",
                style =
                    MaterialTheme.typography.headlineLarge.copy(
                        letterSpacing = 1.sp,
                    ),
                color = PuffColors.textPrimary,
            )
            Text(
                text = "ПРОВОДНИК",
                style =
                    MaterialTheme.typography.titleMedium.copy(
                        letterSpacing = 3.sp,
                    ),
                color = PuffColors.tan400,
            )
        }
    }
}
