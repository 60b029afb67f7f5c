// Stand-in for the Facebook Audience Network SDK's Ad: a marker type passed to listeners; FacebookAdapter calls no members.
package com.facebook.ads;

public interface Ad {
}
