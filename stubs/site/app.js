// Site script: answers the app's bridge calls that the tests and the start console read back.
function receiveLocation(lat, lng) { console.log('location', lat, lng); }
function fromCoreData(list, isRecent, query) { console.log('search', query, list.length, isRecent); }
