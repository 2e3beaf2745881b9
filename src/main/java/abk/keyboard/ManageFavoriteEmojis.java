package abk.keyboard;

import androidx.appcompat.app.AppCompatActivity;

public class ManageFavoriteEmojis extends AppCompatActivity {
}
