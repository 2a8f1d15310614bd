package ixvilor.movil.simbroca;

public final class R {
    public static final class menu {
        public static final int main_menu=0x7f070000;
        public static final int sd_menu=0x7f070001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int main_sd=0x7f030001;
        public static final int toast_layout=0x7f030002;
    }
    public static final class id {
        public static final int TableLayout1=0x7f08000e;
        public static final int btnCargar=0x7f080010;
        public static final int btnLeer=0x7f080000;
        public static final int btnStart=0x7f08000c;
        public static final int cboFenologias=0x7f080009;
        public static final int lblAcc=0x7f080004;
        public static final int lblCapturas=0x7f08000a;
        public static final int lblConteo=0x7f08000f;
        public static final int lblFenologia=0x7f080008;
        public static final int lblInfo=0x7f08000d;
        public static final int lblLat=0x7f080002;
        public static final int lblLon=0x7f080003;
        public static final int lblNames=0x7f080001;
        public static final int optSalir=0x7f080015;
        public static final int optSintomas=0x7f080014;
        public static final int optSubir=0x7f080013;
        public static final int optSubirArchivo=0x7f080016;
        public static final int toast_layout_root=0x7f080011;
        public static final int txtCapturas=0x7f08000b;
        public static final int txtLat=0x7f080005;
        public static final int txtLon=0x7f080006;
        public static final int txtPrec=0x7f080007;
        public static final int txtToast=0x7f080012;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int enviar=0x7f050005;
        public static final int fenologia=0x7f05000e;
        public static final int hello=0x7f050000;
        public static final int latitud=0x7f050002;
        public static final int lblCapturas=0x7f05000f;
        public static final int lblOptRegresar=0x7f05000d;
        public static final int lblOptSalir=0x7f05000a;
        public static final int lblOptSintomas=0x7f05000c;
        public static final int lblOptSubir=0x7f050009;
        public static final int lblOptSubirArchivo=0x7f05000b;
        public static final int leer=0x7f050006;
        public static final int longitud=0x7f050003;
        public static final int precision=0x7f050004;
        public static final int start=0x7f050007;
        public static final int stop=0x7f050008;
    }
    public static final class style {
        public static final int btnText=0x7f040005;
        public static final int lbl=0x7f040000;
        public static final int lbl_Check=0x7f040004;
        public static final int lbl_big=0x7f040003;
        public static final int lbl_medium=0x7f040002;
        public static final int lbl_small=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int btn_blue=0x7f020001;
        public static final int btn_green=0x7f020002;
        public static final int btn_yellow=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int otro=0x7f020005;
        public static final int otro2=0x7f020006;
        public static final int otroa=0x7f020007;
    }
    public static final class color {
        public static final int btn_text=0x7f060000;
    }
}
