document.title = 'Playable 1';
