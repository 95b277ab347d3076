/* Stand-in for RxFirebase (durdinapps): Rx wrappers over the database stand-in. */
package durdinapps.rxfirebase2;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.Maybe;

public class RxFirebaseDatabase {
  /** Emits the snapshot if a value exists, else completes empty. */
  public static Maybe<DataSnapshot> observeSingleValueEvent(DatabaseReference ref) {
    return Maybe.create(emitter -> ref.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot snapshot) {
        if (snapshot.exists()) emitter.onSuccess(snapshot);
        else emitter.onComplete();
      }

      @Override
      public void onCancelled(DatabaseError error) {
        emitter.onError(error.toException());
      }
    }));
  }
}
