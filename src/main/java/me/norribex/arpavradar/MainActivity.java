package me.norribex.arpavradar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    // var globali
    private Menu menu;
    private LruCache<String, Bitmap> mMemoryCache;
    private ProgressDialog progress;

    private int num = 1;                // contatore dell'immagine mostrata
    private int MIN = 1;                // immagine iniziale
    private final int MAX = 6;          // immagine finale

    // var contenenti l'indirizzo dell'immagine
    private String urlradar = "http://www.arpa.veneto.it/previsioni/radar_teolo/",
                    portata = "_BASE.jpg";
    private final String meteoext = ".png";
    private String url = urlradar,
                    ext = portata;
    private Boolean meteoset = false;       // indica se è attiva o meno la modalità meteo

    String[] meteotext = null;       // array che contiene le frasi previsionali

    private SequenzaImmagini timer; // timer per la visualizzazione automatica delle immagini
    private GoogleApiClient client; // per links

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Usa 1/10 della memoria disponibile per la memorizzazione delle immagini in cache
        final int cacheSize = maxMemory / 10;

        // The budget and sizeOf are both in KB, so units match. With a 256 MB heap, maxMemory is
        // 262144 KB and the cache holds about 26214 KB. A 1000x1000 ARGB_8888 bitmap costs
        // 4,000,000 bytes, or 3906 KB.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Misura la dimensione in KB anziché byte
                return bitmap.getByteCount() / 1024;
            }
        };

        refresh();
        timer = new SequenzaImmagini(950);

        // per i 'link'
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    // scarica l'immagine; restituisce null in caso di errore
    private static Bitmap getBitmapFromURL(String src) {
        // Returns null on an IOException, or when the stream cannot be decoded into an image.
        Bitmap bitmap = null;
        try {

            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } finally {
                connection.disconnect();    // libera la connessione anche in caso di errore
            }

        } catch (IOException e) { /* errore ignorato */}

        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.teolo).setChecked(true);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();

        switch(id) {
            case R.id.teolo:
                menu.findItem(R.id.teolo).setChecked(true);     // abilita la voce selezionata
                menu.findItem(R.id.concordia).setChecked(false);// togli segno di spunta alla voce precedente
                // Only the station base changes; ext keeps the current range suffix. These items
                // are disabled in meteo mode, so this runs only in radar mode.
                urlradar = "http://www.arpa.veneto.it/previsioni/radar_teolo/";
                url = urlradar;
                refresh();
                break;
            case R.id.concordia:
                menu.findItem(R.id.teolo).setChecked(false);
                menu.findItem(R.id.concordia).setChecked(true);
                urlradar = "http://www.arpa.veneto.it/previsioni/radar_concordia/";
                url = urlradar;
                refresh();
                break;
            case R.id.meteo:
                // disabilita o abilita le voci per la scelta del radar
                if(!meteoset) {
                    menu.findItem(R.id.teolo).setEnabled(false);
                    menu.findItem(R.id.concordia).setEnabled(false);
                    menu.findItem(R.id.meteo).setTitle("Radar");
                    meteoset = true;
                }
                else {
                    menu.findItem(R.id.teolo).setEnabled(true);
                    menu.findItem(R.id.concordia).setEnabled(true);
                    menu.findItem(R.id.meteo).setTitle("Meteo");
                    meteoset = false;
                }

                meteo(meteoset);
                break;

            case R.id.about:
                String line = getString(R.string.abouttext);
                WebView wv = new WebView(getBaseContext());

                wv.loadData(line,"text/html", "utf-8");
                wv.setBackgroundColor(Color.WHITE);
                WebSettings settings = wv.getSettings();
                settings.setDefaultTextEncodingName("utf-8");

                // Not cancelable, so only the Chiudi button closes the dialog.
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setView(wv)
                        .setNeutralButton("Chiudi",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .show();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In radar mode "next" moves num down, wrapping from MIN to MAX. In meteo mode it moves up,
     * wrapping from MAX to MIN. num always stays within MIN..MAX.
     */
    private void next() {
        // Se è attiva la funzione meteo
        if(meteoset) {

            // aggiorna il numero dell'immagine
            if(num == MAX)
                num = MIN;
            else
                num++;

            TextView text = findViewById(R.id.textView);
            // meteotext is indexed by num, so the chosen array needs an entry for every index from
            // MIN to MAX.
            text.setText(meteotext[num]);
        }
        // Se è attiva la funzione radar
        else {
            // aggiorna il numero dell'immagine
            if(num == MIN)
                num = MAX;
            else
                num--;
        }

        ImageView img = findViewById(R.id.imageView);
        img.setImageBitmap(getBitmapFromMemCache("" + num));
    }

    /**
     * Mirror of next(): each mode steps in the opposite direction, with the same wrap at MIN and
     * MAX.
     */
    private void prev() {
        // Se è attiva la funzione meteo
        if(meteoset) {

            // aggiorna il numero dell'immagine
            if(num == MIN)
                num = MAX;
            else
                num--;

            TextView text = findViewById(R.id.textView);
            text.setText(meteotext[num]);
        }
        // Se è attiva la funzione radar
        else {
            // aggiorna il numero dell'immagine
            if(num == MAX)
                num = MIN;
            else
                num++;
        }

        ImageView img = findViewById(R.id.imageView);
        img.setImageBitmap(getBitmapFromMemCache("" + num));
    }

    private void sequenzaImg() {
        Button button = findViewById(R.id.button3);

        // The running state is read from the button label: the stop text means the sequence is
        // playing.
        if(button.getText().equals(getString(R.string.stop))) {
            timer.stopTimer();
            button.setText(getString(R.string.sequenza));
        }
        else {
            button.setText(getString(R.string.stop));
            timer.startTimer();
        }
    }

    private void longRange() {
        Button button = findViewById(R.id.button4);

        // Toggles between the two radar image suffixes. The button label then names the range a
        // further press switches to.
        if(portata.equals("_BASE.jpg")) {
            portata = "_250.jpg";
            button.setText(getString(R.string.km128));
        }
        else {
            portata = "_BASE.jpg";
            button.setText(getString(R.string.km250));
        }

        // ext only follows portata here and on leaving meteo mode, so the range is kept while
        // meteo images are shown.
        ext = portata;
        refresh();
    }


    public void buttonOnClick(View v) {
        switch(v.getId()) {
            case R.id.button1:
                prev();
                break;

            case R.id.button2:
                next();
                break;

            case R.id.button3:
                sequenzaImg();
                break;

            case R.id.button4:
                longRange();
                break;

            case R.id.imageView:
                next();
                break;
        }
    }

    // per il procedimento dei links
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("ARPAVradar")
                .setUrl(Uri.parse("http://arpavradar.example"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with end() and disconnect() in onStop().
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ferma la sequenza, che altrimenti continuerebbe a ripianificarsi
        timer.stopTimer();
    }

    // istruzioni relativi al sistema di cache
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Null bitmaps are skipped. An existing entry under the same key is kept rather than
        // replaced.
        if (bitmap != null && getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    private static boolean isOnline(Context context) {
        // Reports offline both when the service is missing and when there is no active network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null) {
            NetworkInfo netInfos = cm.getActiveNetworkInfo();
            if (netInfos != null)
                return netInfos.isConnected();
        }
        return false;
    }

    private void refresh() {
        // verifica la connessione
        if(isOnline(getApplicationContext())) {
            progress = ProgressDialog.show(this, "Attendere Prego", "Scaricamento immagini in corso...", true);
            new DownloadFilesTask().execute();                      // scarica le immagini in background
        }
        else {
            // Without a connection nothing is downloaded; the only way out of the dialog closes
            // the app.
            new AlertDialog.Builder(this)
                    .setMessage("Il dispositivo non è collegato ad Internet!\nRiavviare l'app dopo essersi connessi.")
                    .setCancelable(false)
                    .setNeutralButton("Chiudi App",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    MainActivity.this.finish();
                                    System.exit(0);
                                }
                            })
                    .show();
        }
    }

    private void meteo(Boolean on) {
        Button seq = findViewById(R.id.button3);
        Button range = findViewById(R.id.button4);
        TextView text = findViewById(R.id.textView);

        if(on) {
            // sceglie la previsione da mostrare in base all'orario di aggiornamento
            int adesso = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            Resources res = getResources();

            // verifica quale è l'orario di aggiornamento meteo
            if(adesso < 9)
            {
                meteotext = res.getStringArray(R.array.meteo9);
                MIN = 0;
            }
            else if(adesso >= 9 && adesso < 13)
                meteotext = res.getStringArray(R.array.meteo9);
            else if(adesso >= 13)
            {
                meteotext = res.getStringArray(R.array.meteo13);
                MIN = 0;
            }

            // aggiorna gli elementi del layout
            url = "http://www.arpa.veneto.it/previsioni/it/images/map_MV_";
            ext = meteoext;
            seq.setEnabled(false);
            // A running sequence is stopped before switching, because the timer steps num with the
            // radar rule.
            if(seq.getText().equals(getString(R.string.stop)))
                sequenzaImg();
            range.setEnabled(false);
            // num is reset before refresh() so the first shown image and text match the new MIN.
            num = MIN;
            text.setText(meteotext[num]);
            refresh();                // ottiene le immagini dal web
        }
        else {
            text.setText("");
            url = urlradar;
            ext = portata;
            seq.setEnabled(true);
            range.setEnabled(true);
            // Radar images start at index 1, so MIN is restored, and num reset to it, before reloading.
            MIN = 1;
            num = MIN;
            refresh();                // ottiene le immagini dal web
        }
    }

    // AsyncTask per la gestione delle immagini dal web
    private class DownloadFilesTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            // Keys are only the image index, so the cache is emptied before each download.
            // Otherwise images from another station, range or mode would stay under the same keys.
            mMemoryCache.evictAll();  // svuota cache prima del riempimento
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int i;
            // Downloads indices MIN through 6, the same as MAX. In radar mode that is 1..6 (six
            // images); in meteo mode with MIN = 0 it is 0..6 (seven). Example address: urlradar +
            // "3" + "_250.jpg".
            for(i = MIN; i <= MAX; i++) {
                String indirizzo = url + i + ext;                          // indirizzo dell'immagine
                Bitmap immagine = getBitmapFromURL(indirizzo);             // estrae dal web
                // Failed downloads come back null and are not stored, so that index later shows no
                // image.
                addBitmapToMemoryCache("" + i, immagine);                  // inserisce in cache
            }
            progress.dismiss();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {      // mostra l'immagine ottenuta
            ImageView img = findViewById(R.id.imageView);      // elemento grafico definito nel layout
            // Shows the image at the current num, which meteo() resets to MIN before calling
            // refresh().
            img.setImageBitmap(getBitmapFromMemCache("" + num));   // inserisce l'immagine sull'elemento grafico.
        }
    }

    // oggetto per la visualizzazione automatica delle immagini
    private class SequenzaImmagini {
        /**
         * The Handler is created on the thread building this object (the UI thread in onCreate),
         * so run() touches views there.
         */
        private Handler h = new Handler();
        private int milli;
        private Runnable r;

        SequenzaImmagini(int mills) {
            milli = mills;
            r = new Runnable() {
                @Override
                public void run() {
                    // Steps like next() in radar mode: down from MAX to MIN, then wrapping back to
                    // MAX.
                    if(num == MIN)
                        num = MAX;
                    else
                        num--;

                    ImageView img = findViewById(R.id.imageView);
                    img.setImageBitmap(getBitmapFromMemCache("" + num));
                    // Each run schedules the next one, giving one frame every milli ms (950 from
                    // onCreate) until stopTimer().
                    h.postDelayed(this, milli);
                }
            };
        }

        void startTimer() {
            h.postDelayed(r, milli);
        }

        void stopTimer() {
            // Removes the pending run, so the chain of reschedules ends.
            h.removeCallbacks(r);
        }
    }


}
