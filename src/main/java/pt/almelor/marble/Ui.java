package pt.almelor.marble;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

/** Helpers Java do UI: dp() e fábricas de drawables/botões/etiquetas (use Ui.X). */
public final class Ui {

    /** dp → pixels. */
    public static int dp(Context ctx, float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                ctx.getResources().getDisplayMetrics());
    }

    /* ----------------- fundo e painéis Marble ---------------- */

    /** Gradiente vertical escuro de fundo. */
    public static GradientDrawable background() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF12070A, 0xFF05040A});
    }

    /** Painel escuro semi-transparente com cantos arredondados e borda dourada. */
    public static GradientDrawable panel(Context ctx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xCC1A1013);                       // fundo escuro SEMI-TRANSPARENTE
        d.setCornerRadius(dp(ctx, 12));
        d.setStroke(dp(ctx, 1), 0x66F2C36B);         // dourado
        return d;
    }

    /* --------------------- etiquetas ------------------------- */

    /** Etiqueta centrada. bold=true → negrito. */
    public static TextView text(Context ctx, String t, float sp, int color, boolean bold) {
        TextView v = new TextView(ctx);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        v.setGravity(Gravity.CENTER);
        return v;
    }

    /* ---------------------- botões --------------------------- */

    /** Botão principal: gradiente vermelho + borda dourada, 22sp bold em CAIXA ALTA. */
    public static Button bigButton(Context ctx, String label) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setAllCaps(true);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFFC62828, 0xFF7F1414});  // vermelho
        g.setCornerRadius(dp(ctx, 14));
        g.setStroke(dp(ctx, 2), 0xFFF2C36B);          // borda dourada
        b.setBackground(g);
        b.setStateListAnimator(null);
        return b;
    }

    /** Botão secundário: fundo escuro + borda dourada SUTIL, 14sp. */
    public static Button smallButton(Context ctx, String label) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(0xFFF3ECE4);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF24161A);                       // fundo escuro
        g.setCornerRadius(dp(ctx, 10));
        g.setStroke(dp(ctx, 1), 0x88F2C36B);         // dourado pálido sutil
        b.setBackground(g);
        b.setStateListAnimator(null);
        b.setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8));
        return b;
    }

    /** (Des)ativa o botão e reduz a opacidade quando inativo. */
    public static void setEnabled(Button b, boolean on) {
        b.setEnabled(on);
        b.setAlpha(on ? 1f : 0.45f);
    }
}
