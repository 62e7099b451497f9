// Stand-in for the Firestore SDK's document change entry (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

public class DocumentChange {
}
